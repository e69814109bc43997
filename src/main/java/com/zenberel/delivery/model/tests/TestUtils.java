package com.zenberel.delivery.model.tests;

import android.net.Uri;
import android.text.TextUtils;

import com.zenberel.utils.ParseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading quizzes: the GET_QUIZ answer and quiz links in deny reasons.
 */
public class TestUtils {

    /**
     * Query parameter of a deny-reason link that names the quiz to take, as in
     * "https://courier.example/quiz?quiz_code=TIMED1". The same name is used by QUIZ_COMPLETED.
     */
    private static final String QUIZ_CODE_PARAM = "quiz_code";

    private TestUtils() {
    }

    /**
     * The quiz code carried by the link, or null when the link names no quiz (or is not a URL
     * with a query).
     */
    public static String getCode(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            return null;
        }
        String code = uri.getQueryParameter(QUIZ_CODE_PARAM);
        return TextUtils.isEmpty(code) ? null : code;
    }

    /**
     * Builds the quiz from the GET_QUIZ object:
     * {"questions":[{"question_id", "text", "theory_title", "theory_text",
     * "answers":[{"answer_id", "answer", "hint", "is_correct"}]}]}.
     * Ids, texts and is_correct are required; theory_title, theory_text and hint may be absent or
     * null and then read as "". A quiz without questions is refused with JSONException, because
     * the quiz screen needs at least one.
     */
    public static Test parseTest(JSONObject json) throws JSONException {
        JSONArray rawQuestions = ParseUtils.objToJSONArray(json.get("questions"));
        if (rawQuestions.length() == 0) {
            throw new JSONException("Quiz has no questions");
        }
        ArrayList<Question> questions = new ArrayList<Question>(rawQuestions.length());
        for (int i = 0; i < rawQuestions.length(); i++) {
            questions.add(parseQuestion(rawQuestions.getJSONObject(i)));
        }
        return new Test(questions);
    }

    private static Question parseQuestion(JSONObject obj) throws JSONException {
        JSONArray rawAnswers = ParseUtils.objToJSONArray(obj.get("answers"));
        ArrayList<Answer> answers = new ArrayList<Answer>(rawAnswers.length());
        for (int i = 0; i < rawAnswers.length(); i++) {
            JSONObject rawAnswer = rawAnswers.getJSONObject(i);
            answers.add(new Answer(ParseUtils.objToLong(rawAnswer.get("answer_id")),
                    ParseUtils.objToStr(rawAnswer.get("answer")),
                    optString(rawAnswer, "hint"),
                    ParseUtils.objToBoolean(rawAnswer.get("is_correct"))));
        }
        return new Question(ParseUtils.objToLong(obj.get("question_id")),
                ParseUtils.objToStr(obj.get("text")),
                optString(obj, "theory_title"),
                optString(obj, "theory_text"),
                answers);
    }

    private static String optString(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? "" : ParseUtils.objToStr(obj.get(key));
    }
}
