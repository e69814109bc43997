/*
 * Person who recommended the user, with a name, phone, type, read-only flag and call date. It can
 * be built empty, from fields, as a copy or from server JSON. The JSON form resolves the type id
 * against the recommender types cached by the default cache manager.
 */
package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Recommender implements Serializable
{

    private static final long serialVersionUID = -3873398066076999802L;
    private String name;
    private String phone;
    private RecommenderType type;
    /**
     * Kept only for the field-based and copy constructors; the JSON constructor leaves it at zero
     * and sets callDate.
     */
    @Deprecated
    private long callDateSeconds;
    private boolean readonly;
    private Date callDate;
    
    public Recommender()
    {

    }

    public Recommender(String name,
                       String phone,
                       RecommenderType type,
                       long callDateSeconds)
    {
        this.name = name;
        this.phone = phone;
        this.type = type;
        this.callDateSeconds = callDateSeconds;
    }

    /**
     * Copies each field, but the RecommenderType and Date objects are shared with the source.
     */
    public Recommender(Recommender recommender)
    {
        this.name = recommender.name;
        this.phone = recommender.phone;
        this.type = recommender.type;
        this.callDateSeconds = recommender.callDateSeconds;
        this.readonly = recommender.readonly;
        this.callDate = recommender.callDate;
    }
    
    /**
     * Reads author_name, author_phone, author_type and is_readonly, and author_date when present;
     * a missing key makes JSONObject.get throw JSONException.
     */
    public Recommender(JSONObject recommendersJson) throws JSONException
    {
        this.name = ParseUtils.objToStr(recommendersJson.get("author_name"));
        this.phone = ParseUtils.objToStr(recommendersJson.get("author_phone"));
        int recommenderTypeId = ParseUtils.objToInt(recommendersJson.get("author_type"));
        List<RecommenderType> recommenderTypes = CacheManager.getDefaultManager().getRecommenderTypesList()
                .getTypes();
        // Type stays null if no cached type has this id; if several match, the last one wins.
        for (RecommenderType type: recommenderTypes)
        {
            if (type.getId() == recommenderTypeId)
            {
                this.type = type;
            }
        }

        // A null author_date means no call date; otherwise the text is parsed as UTC time.
        if (recommendersJson.isNull("author_date"))
        {
            callDate = null;
        }
        else
        {
            callDate = SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(recommendersJson.get("author_date")));
        }

        readonly = ParseUtils.objToBoolean(recommendersJson.get("is_readonly"));
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public RecommenderType getType()
    {
        return type;
    }

    public void setType(RecommenderType type)
    {
        this.type = type;
    }

    @Deprecated
    public long getCallDateSeconds()
    {
        return callDateSeconds;
    }

    public boolean isReadonly()
    {
        return readonly;
    }

    public void setCallDate(Date callDate)
    {
        this.callDate = callDate;
    }
    
    public Date getCallDateTime()
    {
        return this.callDate;
    }
}
