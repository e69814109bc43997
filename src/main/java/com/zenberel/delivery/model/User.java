/*
 * Holds the signed-in courier's profile, fills it from the server's profile JSON, and sends edits,
 * phone checks and document photos back through background tasks. performUpdate fetches the
 * profile and then the status. parseJson is the one place that maps JSON keys onto fields and then
 * persists the user through AuthorizationManager, and the edit and phone tasks reuse it on their
 * responses. Only the plain fields are serialized; the cache and action manager are rebuilt after
 * both construction and deserialization, and the user listens to the cache's active orders. Status
 * changes and active-order updates for the current user start or stop the location tracking
 * service, and each such update also resets the single order-start alarm.
 */
package com.zenberel.delivery.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenberel.delivery.AlarmReciever;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.LocationTrackingService;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.delivery.localization.money.Points;
import com.zenberel.delivery.localization.payments.AliPayPaymentData;
import com.zenberel.delivery.localization.payments.VacsData;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Consts.Errors;
import com.zenberel.delivery.model.server.Consts.Methods;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.help.HelpActivity;
import com.zenberel.delivery.ui.help.Topic;
import com.zenberel.delivery.ui.profile.ProfileView;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Зарегистрированный пользователь системы DELIVERY
 */
public class User extends Updatable implements Serializable, Updatable.OnUpdateListener {
	private static final long serialVersionUID = 1L;
	
	
	private String email;
	private String phone;
	private String password;
	/**
	 * Transient, so not serialized; initTransient recreates both this and actionsManager after the
	 * constructor and after readObject.
	 */
	private transient CacheManager cache;
	private transient ActionManager actionsManager;
	private String session;
	/**
	 * Set directly by the constructor and by deserialization; later changes go through setStatus,
	 * which also starts or stops location tracking.
	 */
	private Status status;
	/**
	 * Created in the constructor and refilled in place by parseJson, so read-only views from
	 * getReferrals follow later parses. Recommenders starts null and is created on the first
	 * parse.
	 */
	private ArrayList<Referral> referrals;
	private ArrayList<Recommender> recommenders;
	/**
	 * Server URL per photo kind; an empty or absent entry counts as not uploaded in
	 * isPhotoUploaded.
	 */
	private HashMap<Photo, String> photosUrls;
	private String name;
	private String surname;
	private String middleName;
	private String address;
	private String addressPostalIndex;
	private double ratingDouble;
	/**
	 * Zero stands for no previous rating, which getRatingDelta turns into a delta of 0.
	 */
	private double ratingPrev;
	@Deprecated
	private int earnedTotal;
	@Deprecated
	private int earnedRecent;
	@Deprecated
	private int earnedInThirtyDays;
	private int completedOrdersCount;
	private String passportSeries;
	private String passportNumber;
	private String passportEmitterName;
	private String passportEmitterDate;
	private String passportAddress;
	private String passportPostalIndex;
	private String dateOfBirth;
	private String snils;
	private String inn;
	private boolean approved;
	/**
	 * isTimetableAvailable is true only when the last parsed profile carried an
	 * is_timetable_enabled key at all.
	 */
	private boolean isTimetableAvailable = false;
	private boolean isTimetableEnabled = false;
	private boolean phoneVerified;
	private boolean bankIntegrationEnabled = false;
	private boolean bankIntegrationAllowed = false;
	private boolean snilsVerified;
	private boolean innVerified;
	private boolean recommendersRequired = false;
	private String registrationState;
	/**
	 * Deprecated int copies, filled from the same JSON keys as the Points and Money fields below.
	 */
	@Deprecated
	private int pointsBalance;
	@Deprecated
	private int portalBalance;
	@Deprecated
	private int balance;
	private Points pointsBalancePoints;
	private Money portalBalanceMoney;
	private  Money balanceMoney;
	private TransportType transportType;
	private String stripeAccountId;
	private String bankId;
	private String bankAccount;
	private String bankIdLegal;
	private String bankAccountLegal;
	
	private String bankName;
	private String clabeNumber;
	private String bankAccountNumber;
	private Integer withdrawalBankId;
	private String bankAccountHolderName;
	
	
	private String ifscNumber;
	private boolean banned;
	private LastNotableEvent lastNotableEvent;
	private String quizCode;
	private boolean legalEntity;
	private String ogrnNumber;
	private boolean ogrnApproved;
	/**
	 * Zero means not yet derived; getDatabaseId fills it lazily.
	 */
	private int databaseId;
	private String vkontakteId;
	private Statistics statistics;
	private String bankCardNumber;
	private boolean isRequestCallAllowed;
	/**
	 * Stays null until a profile carries masked_bank_card_numbers; a later profile without the key
	 * keeps the old list.
	 */
	private List<String> maskedBankCardNumbers;
	private boolean sendMessageAllowed;
	
	
	private String emergencyContactPhone;
	
	private String accountNumber;
	
	
	/**
	 * Both sets are null until the first parse, and while null isFieldEditable and isPhotoEditable
	 * allow everything; after a parse only the listed entries are editable.
	 */
	private EnumSet<ProfileView.Field> editableFields;
	private EnumSet<Photo> editablePhotos;
	
	/**
	 * Replaced by a new list on every parse.
	 */
	private ArrayList<String> bankCardIntegrationCodes;
	
	@Deprecated
	private String reminder;
	private Reminder reminderObj;
	
	private String emergencyContactPerson;

	private ArrayList<Vehicle> vehicles;

	@Deprecated
	private String addBankCardUrl;

	private VacsData vacsPaymentData;
	private AliPayPaymentData aliPayPaymentData;
	
	public String getCurpNumber() {
	  return curpNumber;
	}

	public String getDrivingLicenseNumber() {
	  return drivingLicenseNumber;
	}

	private String socialName;
	private String rfcTaxCode;
	private String taxAddress;
	private String curpNumber;
	private String drivingLicenseNumber;
	
	private boolean invoiceAvailablility;
	
	/**
	 * Sets the login data and empty referral, photo and vehicle collections, then builds the
	 * transient helpers. Recommenders and the profile fields stay unset until parseJson runs.
	 */
	public User(String email, String password, String session, Status status) {
		this.email = email;
		this.password = password;
		this.session = session;
		this.status = status;
		referrals = new ArrayList<Referral>();
		photosUrls = new HashMap<User.Photo, String>();
		vehicles = new ArrayList<Vehicle>();
		
		initTransient();
	}
	
	/**
	 * Java serialization hook: restores the non-transient fields first, then rebuilds the
	 * transient helpers, which would otherwise be null after loading.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		initTransient();
	}
	
	private void initTransient() {
		cache = new CacheManager(this);
		
		// The listener is registered before the update is requested, so onUpdateComplete can hear
		// the result of that first update.
		cache.getActiveOrders().addOnUpdateListener(this);
		cache.getActiveOrders().update();
		actionsManager = new ActionManager(this);
		
		// A deserialized object whose stored referrals were null gets an empty list, so
		// getReferrals and the clear() in parseJson do not fail on null.
		if (referrals == null) {
			referrals = new ArrayList<Referral>();
		}
		
		// The tracking check is posted through handler rather than run inline, so it reads status
		// when the posted task runs, not when it is posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (status == Status.AVAILABLE) {
					requestLocationTracking();
				}
			}
		});
	}
	
	/**
	 * Derives the id once from the hashCode of the first non-null of email, phone and session, and
	 * saves the user whenever it derives. Example: id 0, email null, phone set: the phone's hash
	 * becomes the id, and later calls return it at once. If all three are null, 0 is returned and
	 * derivation is tried again on the next call.
	 */
	public int getDatabaseId() {
		if (databaseId != 0) {
			return databaseId;
		}
		
		if (email != null) {
			databaseId = email.hashCode();
		} else if (phone != null) {
			databaseId = phone.hashCode();
		} else if (session != null) {
			databaseId = session.hashCode();
		}
		
		AuthorizationManager.getInstance().saveCurrentUser();
		
		return databaseId;
	}

	/**
	 * @return Адрес электронной почты, под которым пользователь зарегистирован в системе
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return пароль, под которым пользователь зарегистирован в системе
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return идентификатор сессии, под которым происходит обмен данными с сервером.
	 */
	public String getSession() {
		return session;
	}

	/**
	 * Not persisted here, unlike setName and the other profile setters; setPassword behaves the
	 * same.
	 */
	public void setSession(String session) {
		this.session = session;
	}
	
	/**
	 * @return текущий статус пользователя.
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * Изменить текущий статус пользователя и запустить или остановить отслеживание местоположения.
	 */
	public void setStatus(Status status) {
		this.status = status;
		
		// Any status other than AVAILABLE, null included, asks the tracking service to stop. The
		// new status is not saved through AuthorizationManager here.
		if (status == Status.AVAILABLE) {
			requestLocationTracking();
		} else {
			requestLocationTrackingStop();
		}
	}

	/**
	 * @return реальное имя пользователя
	 */
	public String getName() {
		return name;
	}

	/**
	 * Persists the whole user at once through AuthorizationManager; setSurname, setMiddleName,
	 * setAddress and setPhone do the same.
	 */
	public void setName(String name) {
		this.name = name;
		AuthorizationManager.getInstance().saveCurrentUser();
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
		AuthorizationManager.getInstance().saveCurrentUser();
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
		AuthorizationManager.getInstance().saveCurrentUser();
	}
	
	/**
	 * Joins name and surname with one space and drops whichever is empty: name N with an empty
	 * surname gives N, both set give "N S", and both empty give an empty string. The middle name
	 * is not used.
	 */
	public String getFullName() {
		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(surname)) return "";
		return TextUtils.isEmpty(name) ? surname : (TextUtils.isEmpty(surname) ? name : name + " " + surname);
	}

	/**
	 * TextUtils.equals counts two nulls as equal, so the postal indices may both be unset and
	 * still match; only the residential address must be non-null.
	 */
	public boolean isAddressMatchesPassport() {
		return address != null && TextUtils.equals(address, passportAddress) && TextUtils.equals(addressPostalIndex, passportPostalIndex);
	}
	
	public String getAddressPostalIndex() {
		return addressPostalIndex;
	}
	
	/**
	 * Адрес проживания
	 */
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
		AuthorizationManager.getInstance().saveCurrentUser();	
	}
	
	/**
	 * Номер телефона
	 */
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
		AuthorizationManager.getInstance().saveCurrentUser();
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public CacheManager getCache() {
		return cache;
	}

	public ActionManager getActionsManager() {
		return actionsManager;
	}
	
	/**
	 * @return рейтинг пользователя
	 */
	public double getRating() {
		return ratingDouble;
	}
	
	/**
	 * @return изменение рейтинга относительно предыдущего значения, если предыдущего нет - вернет 0
	 */
	public double getRatingDelta() {
		// Example: rating 4.8 with previous 4.5 gives about 0.3, up to double rounding.
		return ratingPrev != 0 ? ratingDouble - ratingPrev : 0;
	}

	public int getCompletedOrdersCount() {
		return completedOrdersCount;
	}
	
	@Deprecated
	public int getEarnedTotal() {
		return earnedTotal;
	}
	
	@Deprecated
	public int getEarnedRecent() {
		return earnedRecent;
	}

	@Deprecated
	public int getEarnedInThirtyDays() {
		return earnedInThirtyDays;
	}
	
	public String getPassportSeries() {
		return passportSeries;
	}
	
	public String getPassportNumber() {
		return passportNumber;
	}
	
	public String getPassportEmitterName() {
		return passportEmitterName;
	}
	
	public String getSnils() {
		return snils;
	}
	
	public String getInn() {
		return inn;
	}
	
	/**
	 * The phone wins when it is non-empty; otherwise the email is returned, which may be null.
	 */
	public String getUserLabel() {
		return TextUtils.isEmpty(phone) ? email : phone;
	}
	
	/**
	 * Empty text and the all-zero date "0000-00-00" both mean no date. Text that
	 * SharedDateFormatter.DASHED cannot read is logged and also gives null, so callers must handle
	 * null.
	 */
	public Date getPassportEmitterDate() {
		if (TextUtils.isEmpty(passportEmitterDate) || passportEmitterDate.equalsIgnoreCase("0000-00-00")) {
			return null;
		}
		
		try {
			return SharedDateFormatter.DASHED.parse(passportEmitterDate);
		} catch (Exception e) {
			Log.d("Cannot parse date: " + passportEmitterDate, e);
			return null;
		}
	}
	
	public String getPassportAddress() {
		return passportAddress;
	}
	
	public String getPassportPostalIndex() {
		return passportPostalIndex;
	}
	
	/**
	 * Same rules as getPassportEmitterDate: empty, all-zero or unreadable text gives null.
	 */
	public Date getDateOfBirth() {
		if (TextUtils.isEmpty(dateOfBirth) || dateOfBirth.equalsIgnoreCase("0000-00-00")) {
			return null;
		}
		
		try {
			return SharedDateFormatter.DASHED.parse(dateOfBirth);
		} catch (Exception e) {
			Log.d("Cannot parse date: " + dateOfBirth, e);
			return null;
		}
	}
	
	/**
	 * @return подтвержден ли пользователь
	 */
	public boolean isApproved() {
		return approved;
	}
	
	public boolean isTimetableAvailable() {
		return isTimetableAvailable;
	}
	
	public boolean isTimetableEnabled() {
		return isTimetableEnabled;
	}
	
	public boolean isPhoneVerified() {
		return phoneVerified;
	}
	
	public boolean isSnilsVerified() {
		return snilsVerified;
	}

	public boolean isInnVerified() {
		return innVerified;
	}

	/**
	 * Index 0 of the parsed recommenders, or null when the list is unset or empty; getRecommender2
	 * reads index 1 the same way.
	 */
	public Recommender getRecommender1() {
		return recommenders != null && recommenders.size() > 0 ? recommenders.get(0) : null;
	}
	
	public Recommender getRecommender2() {
		return recommenders != null && recommenders.size() > 1 ? recommenders.get(1) : null;
	}
	
	/**
	 * Read-only view of the live list. parseJson clears and refills that same list, so a view held
	 * by a caller shows the newest parse.
	 */
	public List<Referral> getReferrals() {
		return Collections.unmodifiableList(referrals);
	}
	
	@Override
	protected long getTimeBetweenUpdates() {
		// 900000 ms between automatic updates.
		return 1000 * 60 * 15; // 15 min
	}

	/**
	 * Fetches the profile and, only if that succeeds, the status. A failed status request is
	 * logged and does not change the result, so null (success) is returned whenever the profile
	 * parsed. A profile error response is returned as is. Any exception, including a parse failure
	 * rethrown by parseJson, becomes UNKNOWN_ERROR.
	 */
	@Override
	protected Errors performUpdate() {
		Consts.Errors error = null;
		
		try {
			Response response = Server.sendRequest(Methods.GET_PROFILE, this);
			if (response.isSuccessful()) {
				JSONObject json = response.getJsonObject();
				parseJson(json);
				
				try {
					Response statusResponse = Server.sendRequest(Methods.GET_STATUS, this);
					if (statusResponse.isSuccessful()) {
						// Goes through setStatus so that the location service is started or
						// stopped to match the server status.
						setStatus(User.Status.fromStr(statusResponse.getJsonObject().getString("status")));
					}
				} catch (Exception e) {
					Log.w("Failed to update user data", e);
				}
			} else {
				error = response.getError();
			}
		} catch (Exception e) {
			Log.w("Failed to update user data", e);
			error = Errors.UNKNOWN_ERROR;
		}
		
		return error;
	}
	
	/**
	 * Maps one profile JSON onto the fields and saves the user at the end. Keys read with a bare
	 * obj.get must be present, because org.json throws for a missing key. Keys behind has() keep
	 * their old value when absent, and keys behind isNull() keep it when absent or JSON null; some
	 * fields are reset instead. A JSONException leaves the fields assigned before it changed,
	 * without the final save.
	 */
	private void parseJson(JSONObject obj) throws JSONException {
		try {
			name = ParseUtils.objToStr(obj.get("user_name"));
			surname = ParseUtils.objToStr(obj.get("user_surname"));
			middleName = ParseUtils.objToStr(obj.get("user_middlename"));
			address = ParseUtils.objToStr(obj.get("residential_address"));
			// Keeps the previous postal code when the key is absent or null, unlike the address
			// just above, which must be present.
			if(!obj.isNull("postal_code")) 
				addressPostalIndex = ParseUtils.objToStr(obj.get("postal_code"));
			phone = ParseUtils.objToStr(obj.get("phone"));
			// Each setPhotoUrl call saves the user only when that URL actually changed.
			setPhotoUrl(Photo.FACE, ParseUtils.objToStr(obj.get("face_photo")));
			setPhotoUrl(Photo.PASSPORT1, ParseUtils.objToStr(obj.get("passport_first_page")));
			setPhotoUrl(Photo.PASSPORT2, ParseUtils.objToStr(obj.get("passport_second_page")));
			setPhotoUrl(Photo.STUDENT_ID, ParseUtils.objToStr(obj.get("student_card")));
			setPhotoUrl(Photo.DRIVING_LICENSE, ParseUtils.objToStr(obj.get("driving_license")));
			setPhotoUrl(Photo.RESIDENTIAL_ADDRESS_PHOTO, ParseUtils.objToStr(obj.get("residential_address_photo")));
			
			// These photo keys are optional; an absent key leaves the stored URL as it was.
			if (obj.has("voter_id_card_front_photo")) {
			  setPhotoUrl(Photo.VOTER_ID_CARD_FRONT_PHOTO, ParseUtils.objToStr(obj.get("voter_id_card_front_photo")));
			}
			
			if (obj.has("voter_id_card_back_photo")) {
			  setPhotoUrl(Photo.VOTER_ID_CARD_BACK_PHOTO, ParseUtils.objToStr(obj.get("voter_id_card_back_photo")));
			}
      
      if (obj.has("driving_license_photo")) {
        setPhotoUrl(Photo.DRIVING_LICENSE_PHOTO, ParseUtils.objToStr(obj.get("driving_license_photo")));
      }

			if (obj.has("snils_photo")) {
				setPhotoUrl(Photo.SNILS, ParseUtils.objToStr(obj.get("snils_photo")));
			}

			if (obj.has("inn_photo")) {
				setPhotoUrl(Photo.INN, ParseUtils.objToStr(obj.get("inn_photo")));
			}

			if (obj.has("selfie_photo")) {
				setPhotoUrl(Photo.SELFIE, ParseUtils.objToStr(obj.get("selfie_photo")));
			}

			ratingDouble = ParseUtils.objToDouble(obj.get("rating"));
			ratingPrev = ParseUtils.objToDouble(obj.get("rating_prev"));
			// The same balance value fills both the deprecated int and the Money object.
			balance = ParseUtils.objToInt(obj.get("balance"));
			balanceMoney = MoneyFactory.createMoney(ParseUtils.objToStr(obj.get("balance")));
			completedOrdersCount = ParseUtils.objToInt(obj.get("orders_count"));
			
			if (obj.has("is_recommendations_required")) {
				recommendersRequired = ParseUtils.objToBoolean(obj.get("is_recommendations_required"));
			}
			if (obj.has("statistics")) {
				statistics = new Statistics(obj.getJSONObject("statistics"));
			}
			
			if (obj.has("earned_total")) {
				earnedTotal = ParseUtils.objToInt(obj.get("earned_total"));
			}
			
			if (obj.has("earned_last_week")) {
				earnedRecent = ParseUtils.objToInt(obj.get("earned_last_week"));
			}
			
			if (obj.has("earned_recent")) {
				earnedInThirtyDays = ParseUtils.objToInt(obj.get("earned_recent"));
			}
			
			// The combined passport value is split on whitespace. In the RU locale and in the
			// default branch the first token is the series and the second the number. In the UK
			// locale the single token is the number and the series is cleared. Example: "AB 123"
			// gives series AB and number 123 outside UK. An index or other exception is logged,
			// and the rest of the parse goes on.
			try {
				if(obj.isNull("passport")) {
					passportSeries = null;
					passportNumber = null;
				} else {
					String passport = ParseUtils.objToStr(obj.get("passport"));
					if(!TextUtils.isEmpty(passport)){
						String[] pass = passport.split("\\s");
						if(BaseLocale.is(Locale.RU)){
							passportSeries = pass[0];
							passportNumber = pass[1];
						} else if(BaseLocale.is(Locale.UK)) {
							passportSeries = null;
							passportNumber = pass[0];
						} else {
							passportSeries = pass[0];
							passportNumber = pass[1];
						}
					}
				}
			} catch(Exception e) {
				Log.w("Cannot parse passport", e);
			}
			
			// The separate passport_number key is read only when the combined value produced no
			// number.
			if(passportNumber==null){
				if (!obj.isNull("passport_number")){
					passportNumber = ParseUtils.objToStr(obj.get("passport_number"));
				}
			}
			if (!obj.isNull("passport_issuer")){
				passportEmitterName = ParseUtils.objToStr(obj.get("passport_issuer"));
			}
			if (!obj.isNull("passport_issue_date")){
				passportEmitterDate = ParseUtils.objToStr(obj.get("passport_issue_date"));
			}
			if (!obj.isNull("passport_registration")){
				passportAddress = ParseUtils.objToStr(obj.get("passport_registration"));
			}
			if (!obj.isNull("passport_postal_code")){
				passportPostalIndex = ParseUtils.objToStr(obj.get("passport_postal_code"));
			}
			if (!obj.isNull("date_of_birth")){
				dateOfBirth = ParseUtils.objToStr(obj.get("date_of_birth"));
			}
			
			if (obj.has("snils")) {
				snils = ParseUtils.objToStr(obj.get("snils"));
			}
			if (obj.has("inn")) {
				inn = ParseUtils.objToStr(obj.get("inn"));
			}
			

			if (obj.has("is_legal")) {
				legalEntity = ParseUtils.objToBoolean(obj.get("is_legal"));
			}
			if (obj.has("OGRN_num")) {
				ogrnNumber = ParseUtils.objToStr(obj.get("OGRN_num"));
			}
			if (obj.has("OGRN_approved")) {
				ogrnApproved = ParseUtils.objToBoolean(obj.get("OGRN_approved"));
			}
			if (obj.has("banned")) {
				banned = ParseUtils.objToBoolean(obj.get("banned"));
			}
			if (obj.has("stripe_account_id")) {
				stripeAccountId = ParseUtils.objToStr(obj.get("stripe_account_id"));
			}
			// balance_pt fills both the Points object and the deprecated int. obj.getInt throws if
			// the value is not numeric, which aborts the whole parse.
			if (obj.has("balance_pt")) {
				pointsBalancePoints = MoneyFactory.createPoints(ParseUtils.objToStr(obj.get("balance_pt")));
				pointsBalance = obj.getInt("balance_pt");
			}
			
			if (obj.has("balance_lic")) {
				// balance_lic is read as an int first, so the Money object is built from the
				// string of that int, not from the raw JSON text.
				portalBalanceMoney = MoneyFactory.createMoney(ParseUtils.objToStr(obj.getInt("balance_lic")));
				portalBalance = obj.getInt("balance_lic");
			}
			
			if (obj.has("is_bank_card_integration_enabled")) {
				bankIntegrationEnabled = ParseUtils.objToBoolean(obj.get("is_bank_card_integration_enabled"));
			}
			
			if (obj.has("is_bank_card_integration_allowed")) {
				bankIntegrationAllowed = ParseUtils.objToBoolean(obj.get("is_bank_card_integration_allowed"));
			}
			if (obj.has("masked_bank_card_numbers")) {
				JSONArray maskedCardNumbersArray = ParseUtils.objToJSONArray(obj.get("masked_bank_card_numbers"));
				maskedBankCardNumbers = new ArrayList<String>();
				for (int i = 0; i < maskedCardNumbersArray.length(); i++) {
					maskedBankCardNumbers.add(ParseUtils.objToStr(maskedCardNumbersArray.get(i)));
				}
			}
			
			// It is the presence of the key, whatever its value, that makes the timetable
			// available; when the key is absent both flags drop to false.
			if (obj.has("is_timetable_enabled")) {
				isTimetableAvailable = true;
				isTimetableEnabled = ParseUtils.objToBoolean(obj.get("is_timetable_enabled"));
			} else {
				isTimetableAvailable = false;
				isTimetableEnabled = false;
			}
			
			if (obj.has("approved")) {
				this.approved = ParseUtils.objToBoolean(obj.get("approved"));
			}
			
			if (obj.has("phone_verified")) {
				this.phoneVerified = ParseUtils.objToBoolean(obj.get("phone_verified"));
			}
			
			if (obj.has("snils_approved")) {
				this.snilsVerified = ParseUtils.objToBoolean(obj.get("snils_approved"));
			}

			if (obj.has("inn_approved")) {
				this.innVerified = ParseUtils.objToBoolean(obj.get("inn_approved"));
			}
			if (obj.has("paysys_id")) {
				this.bankId =  ParseUtils.objToStr(obj.get("paysys_id"));
			}
			if (obj.has("paysys_account")) {
				this.bankAccount = ParseUtils.objToStr(obj.get("paysys_account"));
			}
			if (obj.has("bic")) {
				this.bankIdLegal =  ParseUtils.objToStr(obj.get("bic"));
			}
			if (obj.has("bank_pay_acc")) {
				this.bankAccountLegal = ParseUtils.objToStr(obj.get("bank_pay_acc"));
			}
			if (obj.has("bank_card_number")) {
				this.bankCardNumber = ParseUtils.objToStr(obj.get("bank_card_number"));
			}
			if (obj.has("registration_state")) {
				this.registrationState = ParseUtils.objToStr(obj.get("registration_state"));
			}
			
			if (obj.has("email")) {
				email = ParseUtils.objToStr(obj.get("email"));
			}
			
			// Setting this event may open the tutorial slideshow or report it as watched, through
			// checkLastNotableEvent.
			if (obj.has("last_notable_event")) {
				this.lastNotableEvent = LastNotableEvent.fromCode(ParseUtils.objToInt(obj.get("last_notable_event")));
				checkLastNotableEvent();
			}
			
			// Cleared when the key is absent, so the quiz code reflects only the latest profile.
			if (obj.has("approval_quiz_code")) {
				quizCode = ParseUtils.objToStr(obj.get("approval_quiz_code"));
			} else {
				quizCode = null;
			}
			
			// Cleared in place rather than replaced, which keeps the views returned by
			// getReferrals current.
			referrals.clear();
			if(!obj.isNull("referrals")) {
				JSONArray arr = obj.getJSONArray("referrals");
				for(int i = 0; i < arr.length(); i++) {
					Referral referral = new Referral(arr.getJSONObject(i));
					referrals.add(referral);
				}
			}
			
			// The constructor does not create this list, so it is made on first use.
			if (recommenders == null) {
				recommenders = new ArrayList<Recommender>();
			}
			recommenders.clear();
			if(!obj.isNull("recomm")) {
				JSONArray arr = obj.getJSONArray("recomm");
				for(int i = 0; i < arr.length(); i++) {
					Recommender recommeder = new Recommender(arr.getJSONObject(i));
					recommenders.add(recommeder);
				}
			}

			// A new list on each parse; a list fetched earlier through getBankCardIntegrationCodes
			// keeps the old codes.
			bankCardIntegrationCodes  = new ArrayList<String>();
			if (!obj.isNull("bank_card_integration_instruction_codes")) {
				JSONArray bankCardIntegrationJsonArray = ParseUtils.objToJSONArray(obj.get("bank_card_integration_instruction_codes"));
				for (int i = 0; i < bankCardIntegrationJsonArray.length(); i++) {
					String bankCardIntegrationCode = ParseUtils.objToStr(bankCardIntegrationJsonArray.get(i));
					bankCardIntegrationCodes.add(bankCardIntegrationCode);
				}
			}
			
			// An absent or null key falls back to PEDESTRIAN_AND_AUTO, as does any code that
			// TransportType.fromObject does not know.
			if (!obj.isNull("have_auto")) {
				transportType = TransportType.fromObject(obj.get("have_auto"));
			} else {
				transportType = TransportType.PEDESTRIAN_AND_AUTO;
			}
			
			// Only the Reminder object is filled from JSON. Both the object and the deprecated
			// text are cleared when the key is absent or null.
			if (!obj.isNull("reminder")) {
				reminderObj = Reminder.getReminder(obj.getJSONObject("reminder"));
			} else {
				reminderObj = null;
				reminder = null;
			}
			
			// An empty link is stored as null, so callers need to test only for null.
			if (!obj.isNull("vk_profile_url")) {
				vkontakteId = ParseUtils.objToStr(obj.get("vk_profile_url"));
				if (TextUtils.isEmpty(vkontakteId)) vkontakteId = null;
			} else {
				vkontakteId = null;
			}
			
			// Each entry is first matched against the profile fields. Only when none match is it
			// read as a photo key, and an entry that matches neither is dropped. Both sets are
			// rebuilt on every parse, so an absent key makes nothing editable.
			editableFields = EnumSet.noneOf(ProfileView.Field.class);
			editablePhotos = EnumSet.noneOf(Photo.class);
			if (!obj.isNull("editable_fields")) {
				JSONArray arr = ParseUtils.objToJSONArray(obj.get("editable_fields"));
				for (int i = 0; i < arr.length(); i++) {
					List<ProfileView.Field> fields = ProfileView.Field.fromString(ParseUtils.objToStr(arr.get(i)));
					if (fields.size() != 0) {
						editableFields.addAll(fields);
					} else {
						Photo photo = Photo.fromString(ParseUtils.objToStr(arr.get(i)));
						if (photo != null) editablePhotos.add(photo);
					}
				}
			}
			
			if (obj.has("emergency_contact_person")) {
				emergencyContactPerson = ParseUtils.objToStr(obj.get("emergency_contact_person"));
			}
			if (obj.has("emergency_contact_phone")) {
				emergencyContactPhone = ParseUtils.objToStr(obj.get("emergency_contact_phone"));
			}
			
			if (obj.has("is_request_call_allowed")) {
				isRequestCallAllowed = ParseUtils.objToBoolean(obj.get("is_request_call_allowed"));
			}
			
			if (obj.has("is_send_message_allowed")) {
				sendMessageAllowed = ParseUtils.objToBoolean(obj.get("is_send_message_allowed"));
			}
			
			// AliPay data exists only when all three keys are present and non-null; otherwise it
			// is cleared.
			if (obj.isNull("alipay_payment_query_str")
					|| obj.isNull("alipay_payment_id")
					|| obj.isNull("alipay_payment_amount")) {
				aliPayPaymentData = null;	
			} else {
				String queryString = ParseUtils.objToStr(obj.get("alipay_payment_query_str"));
				String id = ParseUtils.objToStr(obj.get("alipay_payment_id"));
				String amount = ParseUtils.objToStr(obj.get("alipay_payment_amount"));
				aliPayPaymentData = new AliPayPaymentData(id, amount, queryString);	
			}
			// VACS data is built when either the bank name or the account id is present. When both
			// are missing, the previous object is kept rather than cleared.
			String bankName = null;
			String accountId = null;
			if (!obj.isNull("vacs_account_id")) { 
				accountId = ParseUtils.objToStr(obj.get("vacs_account_id"));
			}
			if (!obj.isNull("vacs_bank_name")) {				
				bankName = ParseUtils.objToStr(obj.get("vacs_bank_name"));
			}
			if (bankName != null || accountId != null) {				
				vacsPaymentData = new VacsData(bankName, accountId);
			}
			
			if(obj.has("rfc_code")) {
				rfcTaxCode = ParseUtils.objToStr(obj.get("rfc_code"));
			}
			
			if(obj.has("tax_address")) {
				taxAddress = ParseUtils.objToStr(obj.get("tax_address"));
			}
			
			if(obj.has("is_invoice_issuer")) {
				invoiceAvailablility = ParseUtils.objToBoolean(obj.get("is_invoice_issuer"));
			}
			
			// The top-level name key fills socialName, which is separate from user_name above.
			if(obj.has("name")) {
				socialName = ParseUtils.objToStr(obj.get("name"));
			}
			
			if (!obj.isNull("curp_number")){
				curpNumber = ParseUtils.objToStr(obj.get("curp_number"));
			}
			
			if (!obj.isNull("driving_license_number")){
        drivingLicenseNumber = ParseUtils.objToStr(obj.get("driving_license_number"));
      }
			
			if (!obj.isNull("bank_name")) {
				this.bankName = ParseUtils.objToStr(obj.get("bank_name"));
			}
			
			if (!obj.isNull("clabe_number")) {
				this.clabeNumber = ParseUtils.objToStr(obj.get("clabe_number"));
			}
			
			if (!obj.isNull("account_number")) {
				this.accountNumber = ParseUtils.objToStr(obj.get("account_number"));
			}
			
			if (!obj.isNull("ifsc_number")) {
				this.ifscNumber = ParseUtils.objToStr(obj.get("ifsc_number"));
			}
			// These withdrawal details are reset to null when absent, unlike bank_name,
			// clabe_number, account_number and ifsc_number above, which keep their old values.
			if(!obj.isNull("bank_account_number")) {
				this.bankAccountNumber = ParseUtils.objToStr(obj.get("bank_account_number"));
			} else {
				this.bankAccountNumber = null;
			}
			if(!obj.isNull("bank_id")) {
				this.withdrawalBankId = ParseUtils.objToInt(obj.get("bank_id"));
			} else {
				this.withdrawalBankId = null;
			}
			if(!obj.isNull("bank_account_holder_name")) {
				this.bankAccountHolderName = ParseUtils.objToStr(obj.get("bank_account_holder_name"));
			} else {
				this.bankAccountHolderName = null;
			}
			
			// Vehicles are rebuilt on every parse and left empty when the key is absent.
			vehicles = new ArrayList<Vehicle>();
			
			if (obj.has("vehicles")) {
				JSONArray vehiclesArray = obj.getJSONArray("vehicles");
				
				for (int i = 0; i < vehiclesArray.length(); i++) {
					vehicles.add(new Vehicle(vehiclesArray.getJSONObject(i)));
				}
			}
			
			// One save after the full parse persists every field read above.
			AuthorizationManager.getInstance().saveCurrentUser();
		} catch (JSONException e) {
			// Reported through Log.sendException and rethrown, so performUpdate and the two tasks
			// can report the failure to their callers.
			Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
			throw e;
		}
	}
	
	/**
	 * The listener hears either at once, when nothing needs sending, or later from the profile
	 * change task.
	 */
	public void setWatchedSlideshow(OnChangeProfileListener listener) {
		// The server is told about the slideshow only while the last event is still
		// PASSED_PHONE_INTERVIEW. The code goes as its decimal string, "11". Otherwise the
		// listener hears at once that the profile is unchanged.
		if (lastNotableEvent == LastNotableEvent.PASSED_PHONE_INTERVIEW) {
			ArrayList<ChangedFieldInfo> fields = new ArrayList<User.ChangedFieldInfo>();
			fields.add(new ChangedFieldInfo("last_notable_event", Integer.toString(LastNotableEvent.WATCHED_SLIDESHOW.getCode())));
			changeProfile(fields, listener);
		} else {
			// Nothing to tell the server, so the profile stands as it is.
			listener.onProfileChanged();
		}
	}
	
	/**
	 * Acts only while the last event is PASSED_PHONE_INTERVIEW. If the slideshow has not been
	 * shown, it opens HelpActivity on the beginner topic from the current activity. If it has, the
	 * server is told through a listener that ignores the outcome. needsUpdate forces refreshes in
	 * this state, so this repeats until the server reports another event.
	 */
	private void checkLastNotableEvent() {
		if (lastNotableEvent == LastNotableEvent.PASSED_PHONE_INTERVIEW) {
			if(!HelpActivity.isTutorialSlideshowShown()) {
				// The slideshow's own resume refreshes the profile too, so it is not opened again
				// over itself.
				if (!(BaseActivity.getCurrentActivity() instanceof HelpActivity)) {
					Intent intent = new Intent(BaseActivity.getCurrentActivity(), HelpActivity.class);
					intent.putExtra("help_type", Topic.BEGINNER_HELP);
					BaseActivity.getCurrentActivity().startActivity(intent);
				}
			} else {
				setWatchedSlideshow(new OnChangeProfileListener() {
					
					@Override
					public void onProfileChangeFailed(Errors error) {
						
					}
					
					@Override
					public void onProfileChanged() {
						
					}
				});
			}
		}
		
	}
	
	public String getStripeAccountId() {
		return stripeAccountId;
	}
	
	public void setStripeAccountId(String stripeAccountId) {
		this.stripeAccountId = stripeAccountId;
	}
	
	/**
	 * Sends the fields on a background AsyncTask. On success the response is parsed as a full
	 * profile, and all update listeners run before the given listener.
	 */
	public void changeProfile(List<ChangedFieldInfo> fields, final OnChangeProfileListener listener) {
		new ChageProfileTask(this, fields, listener).execute();
	}
	
	/**
	 * A successful reply carries the profile, which is parsed, including phoneVerified, before
	 * onPhoneConfirmed is called.
	 */
	public void confirmPhone(String code, final OnPhoneConfirmationListener listener) {
		new PhoneConfirmationTask(this, code, listener).execute();
	}
	
	public String getPhotoUrl(Photo photo) {
		return photosUrls.get(photo);
	}
	
	public boolean isPhotoUploaded(Photo photo) {
		return !TextUtils.isEmpty(photosUrls.get(photo));
	}
	
	/**
	 * Compares ignoring case, so a URL that differs only in case is not stored again. A null
	 * stored value always takes the new URL, and the user is saved only on a change.
	 */
	private void setPhotoUrl(Photo photo, String url) {
		String currentPhotoUrl = photosUrls.get(photo);
		if (currentPhotoUrl == null || !currentPhotoUrl.equalsIgnoreCase(url)) {
			photosUrls.put(photo, url);
			AuthorizationManager.getInstance().saveCurrentUser();
		}
	}
	
	/**
	 * Wraps the caller's listener so that the new URL is stored, and saved if it changed, before
	 * the caller hears onUploadComplete. Start and failure pass straight through.
	 */
	public void uploadPhoto(Photo photo, Bitmap image, final UploadListener listener) {
		new UploadImageTask(photo, image, new UploadListener() {
			@Override
			public void onUploadStarted(Photo photo) {
				listener.onUploadStarted(photo);
			}
			
			@Override
			public void onUploadFailed(Photo photo, Errors error) {
				listener.onUploadFailed(photo, error);
			}
			
			@Override
			public void onUploadComplete(Photo photo, String url) {
				setPhotoUrl(photo, url);
				listener.onUploadComplete(photo, url);
			}
		}).execute();
	}

	void onLogout() {
		requestLocationTrackingStop();
	}
	
	/**
	 * Each kind carries the server key used in the profile JSON and in editable_fields entries.
	 * For some kinds the same key is also the upload type and the response field.
	 */
	public enum Photo {
		FACE("face_photo"), 
		PASSPORT1("passport_first_page"),
		PASSPORT2("passport_second_page"),
		STUDENT_ID("student_card"),
		OGRN("OGRN_photo"),
		DRIVING_LICENSE("driving_license"),
		SNILS("snils_photo"),
		INN("inn_photo"),
		SELFIE("selfie_photo"),
		RESIDENTIAL_ADDRESS_PHOTO("residential_address_photo"),
		VOTER_ID_CARD_FRONT_PHOTO("voter_id_card_front_photo"),
		VOTER_ID_CARD_BACK_PHOTO("voter_id_card_back_photo"),
		DRIVING_LICENSE_PHOTO("driving_license_photo"),
		CIF_PHOTO("cif_photo"),
		ADDRESS_CONFIRMATION_PHOTO("address_confirmation_photo");
		
		private final String key;
		
		private Photo(String key) {
			this.key = key;
		}
		
		/**
		 * Exact, case-sensitive key match; an unknown or null value gives null.
		 */
		public static Photo fromString(String value) {
			for (Photo p : values()) {
				if (p.key.equals(value)) return p;
			}
			return null;
		}
	}
	
	
	/**
	 * One upload per instance. The constructor picks the server method and form field for the
	 * photo kind, the background step sends a JPEG, and the result step reads the URL back from
	 * the response.
	 */
	private static class UploadImageTask extends AsyncTask<Void, Void, Response> {
		private Photo photo;
		/**
		 * Null except for the kinds that share UPLOAD_REQUISITE_FILE.
		 */
		private String type=null;
		private Methods method;
		private Bitmap image;
		/**
		 * Field name passed to Server.sendImage for the image bytes.
		 */
		private String fileParam;
		private UploadListener listener;
		
		public UploadImageTask(Photo p, Bitmap image, UploadListener listener) {
			photo = p;
			this.image = image;
			this.listener = listener;
			// The five document kinds that share UPLOAD_REQUISITE_FILE are told apart by an extra
			// "type" parameter holding the photo key. The other kinds leave type null and send no
			// extra parameter.
			switch (p) {
				case FACE:
					method = Methods.UPLOAD_FACE_PHOTO;
					fileParam = "picture3";
					break;
				case PASSPORT1:
					method = Methods.UPLOAD_PASSPORT_PAGE1_PHOTO;
					fileParam = "picture1";
					break;
				case PASSPORT2:
					method = Methods.UPLOAD_PASSPORT_PAGE2_PHOTO;
					fileParam = "picture2";
					break;
				case DRIVING_LICENSE:
					method = Methods.UPLOAD_DRIVER_LICENSE;
					fileParam = "picture4";
					break;
				case STUDENT_ID:
					method = Methods.UPLOAD_STUDENT_ID_PHOTO;
					fileParam = "picture5";
					break;
				case RESIDENTIAL_ADDRESS_PHOTO:
					method = Methods.UPLOAD_RESIDENTIAL_ADDRESS_PHOTO;
					fileParam = "residential_address_photo";
					break;
				case VOTER_ID_CARD_FRONT_PHOTO:
				case VOTER_ID_CARD_BACK_PHOTO:
				case DRIVING_LICENSE_PHOTO:
				case ADDRESS_CONFIRMATION_PHOTO:
				case CIF_PHOTO:
					method = Methods.UPLOAD_REQUISITE_FILE;
					fileParam = "file";
					type = p.key;
					break;
				case SNILS:
					method = Methods.UPLOAD_SNILS_PHOTO;
					fileParam = "snils_photo";
					break;
				case INN:
					method = Methods.UPLOAD_INN_PHOTO;
					fileParam = "inn_photo";
					break;
				case SELFIE:
					method = Methods.UPLOAD_SELFIE_PHOTO;
					fileParam = "selfie_photo";
					break;
				case OGRN:
					method = Methods.UPLOAD_OGRN_PHOTO;
					fileParam = "OGRN_photo";
					break;
				
				// Every current Photo constant has a case, so this line is reached only by a
				// constant added without one.
				default:
					throw new RuntimeException("No method set for photo type " + p);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			listener.onUploadStarted(photo);
		}

		@Override
		protected Response doInBackground(Void... params) {
			ByteArrayOutputStream stream = null;
			try {
				stream = new ByteArrayOutputStream();
				// JPEG at quality 80; the bytes are buffered in memory and sent in one call.
				image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				if (type == null) {
					return Server.sendImage(method, fileParam, stream.toByteArray());					
				} else {
					return Server.sendImage(method, fileParam, stream.toByteArray(), "type", type);
				}
			} catch (Exception e) {
				Log.e("Cannot upload image", e);
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						Log.e("Unexpected error", e);
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Response response) {
			super.onPostExecute(response);
			
			if (response != null && response.isSuccessful()) {
				try {
					JSONObject json = response.getJsonObject();
					
					switch (photo) {
					case FACE:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("face_photo")));
						break;
					case PASSPORT1:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("passport_first_page")));
						break;
					case PASSPORT2:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("passport_second_page")));
						break;
					case DRIVING_LICENSE:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("driving_license")));
						break;
					case STUDENT_ID:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("student_card")));
						break;
					case SNILS:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("snils_photo")));
						break;
					case INN:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("inn_photo")));
						break;
					case SELFIE:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("selfie_photo")));
						break;
					case OGRN:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("OGRN_photo")));
						break;
					case RESIDENTIAL_ADDRESS_PHOTO:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get("residential_address_photo")));
						break;
					case VOTER_ID_CARD_FRONT_PHOTO:
					case VOTER_ID_CARD_BACK_PHOTO:
					case DRIVING_LICENSE_PHOTO:
					case ADDRESS_CONFIRMATION_PHOTO:
					case CIF_PHOTO:
						listener.onUploadComplete(photo, ParseUtils.objToStr(json.get(photo.key)));
						break;
					default:
						throw new RuntimeException("No key specified for photo type " + photo);
					}
					
				} catch (JSONException e) {
					listener.onUploadFailed(photo, Errors.UNKNOWN_ERROR);
				}
			} else if (response != null && response.getError() != null) {
				listener.onUploadFailed(photo, response.getError());
			} else {
				listener.onUploadFailed(photo, Errors.UNKNOWN_ERROR);
			}
		}
		
	}

	
	/**
	 * Called on the main thread: onUploadStarted before the upload, then onUploadFailed or
	 * onUploadComplete.
	 */
	public interface UploadListener {
		public void onUploadStarted(Photo photo);
		public void onUploadFailed(Photo photo, Consts.Errors error);
		public void onUploadComplete(Photo photo, String url);
	}

	@Override
	public void onUpdateStrated(Updatable object) {
	}

	@Override
	public void onUpdateComplete(Updatable object) {
		// Acts only for this user's active-orders list, and only while this user is the current
		// one, so an old user object stops steering tracking and alarms.
		if (object == cache.getActiveOrders() && AuthorizationManager.getInstance().getCurrentUser() == this) {
			ArrayList<Order> orders = cache.getActiveOrders().getOrders();
			
			long now = new Date().getTime();
			boolean hasOrdersInExecution = false;
			// An order counts as in execution once its start time has passed. Example: start 1000
			// and now 1500 keep tracking on; start 2000 with no other order stops it.
			for (Order order : orders) {
				if (now >= order.getStartDate()) {
					hasOrdersInExecution = true;
					break;
				}
			}
			
			if (hasOrdersInExecution) {
				requestLocationTracking();
			} else {
				requestLocationTrackingStop();
			}
			
			// Alarms are rebuilt from scratch on every active-orders update, so an order that was
			// removed or has already started loses its alarm. All orders share one alarm, so it is
			// set for the earliest future start; when it fires, AlarmReciever refreshes the active
			// orders and the next start gets the alarm.
			unscheduleAllAlarams();
			
			Order nextToStart = null;
			for (Order order : orders) {
				if (order.getStartDate() > now && (nextToStart == null || order.getStartDate() < nextToStart.getStartDate())) {
					nextToStart = order;
				}
			}
			if (nextToStart != null) {
				scheduleAlarmForOrder(nextToStart);
			}
		}
	}

	@Override
	public void onUpdateFailed(Updatable object, Errors error) {
	}
	
	/**
	 * Maps the server's numeric event codes. fromCode returns UNKNOWN (-1) for any code that is
	 * not listed, for example 15.
	 */
	public enum LastNotableEvent {
		NONE (0),
		PASSED_PHONE_INTERVIEW (10),
		WATCHED_SLIDESHOW (11),
		COMPLETED_FIVE_ORDERS (20),
		PASSED_INTERVIEW (30),
		UNKNOWN (-1);
		
		private int code;
		
		private LastNotableEvent(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static LastNotableEvent fromCode(int code) {
			for (LastNotableEvent value : values()) {
				if (value.code == code) return value;
			}
			return UNKNOWN;
		}
	}
	
	/**
	 * The codes mirror the server's "0" and "1" status strings.
	 */
	public enum Status {
		AVAILABLE(0), OCCUPIED(1);
		
		public final int code;
		
		private Status(int code) {
			this.code = code;
		}
		
		/**
		 * Any text other than "0" or "1" maps to AVAILABLE; the value must not be null.
		 */
		public static Status fromStr(String value) {
			if (value.equals("0")) return AVAILABLE;
			if (value.equals("1")) return OCCUPIED;
			
			return AVAILABLE;
		}
	}
	
	public enum TransportType {
		PEDESTRIAN(0), PEDESTRIAN_AND_AUTO(1), AUTO_ONLY (2), GAZEL (3), MOTO (4), PEDESTRIAN_MOTO_AUTO (5);
		
		public final int code;
		
		TransportType(int code) {
			this.code = code;
		}
		
		/**
		 * Example: 4 gives MOTO. An unlisted code such as 9 gives PEDESTRIAN_AND_AUTO, and so does
		 * a value for which ParseUtils.objToInt throws, the latter also logged.
		 */
		public static TransportType fromObject(Object x) {
			try {
				int code = ParseUtils.objToInt(x);
				for (TransportType tt : TransportType.values()) {
					if (tt.code == code) {
						return tt;
					}
				}
			} catch (Exception e) {
				Log.e("Unknown transport type: " + x, e);
			}
			return PEDESTRIAN_AND_AUTO;
		}
		
		/**
		 * Gives the display string resource for a type; a null type throws NullPointerException in
		 * the switch.
		 */
		public static int getTextRes(TransportType type) {
			switch (type) {
			case PEDESTRIAN: return R.string.profile_transport_types_pedestrian;
			case PEDESTRIAN_AND_AUTO: return R.string.profile_transport_types_pedestrian_and_auto;
			case AUTO_ONLY: return R.string.profile_transport_types_auto;
			case GAZEL: return R.string.profile_transport_types_gazel;
			case MOTO: return R.string.profile_transport_types_moto;
			case PEDESTRIAN_MOTO_AUTO: return R.string.profile_transport_types_pedastrian_moto_auto;
			}
			throw new RuntimeException("Unknown transport type: " + type);
		}
	}
	
	public interface OnChangeProfileListener {
		public void onProfileChangeFailed(Errors error);
		public void onProfileChanged();
	}
	
	/**
	 * One parameter name and its text value for CHANGE_PROFILE. The Date constructor formats with
	 * SharedDateFormatter.DASHED, the same formatter that reads the profile dates.
	 */
	public static class ChangedFieldInfo {
		private String param;
		private String value;
		
		public ChangedFieldInfo(String param, String value) {
			this.param = param;
			this.value = value;
		}
		
		public ChangedFieldInfo(String param, Date value) {
			this.param = param;
			this.value = SharedDateFormatter.DASHED.format(value);
		}
		
		public String getParam() {
			return param;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	/**
	 * Sends CHANGE_PROFILE in the background and, on the main thread, applies the returned profile
	 * before the caller's listener runs.
	 */
	private static class ChageProfileTask extends AsyncTask<Void, Void, Response> {
		private User user;
		private List<ChangedFieldInfo> fieldsToChange;
		private OnChangeProfileListener listener;
		
		public ChageProfileTask(User user, List<ChangedFieldInfo> field, OnChangeProfileListener listener) {
			this.user = user;
			this.fieldsToChange = field;
			this.listener = listener;
		}
		
		@Override
		protected Response doInBackground(Void... params) {
			// Flattens the pairs into alternating name and value arguments: fields (a,1) and (b,2)
			// become [a, 1, b, 2].
			List<String> args = new ArrayList<String>();
			for (ChangedFieldInfo info : fieldsToChange) {
				args.add(info.getParam());
				args.add(info.getValue());
			}
			
			return Server.sendRequest(Methods.CHANGE_PROFILE, true, args.toArray(new String[0]));
		}
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			
			// The update listeners are called directly after parsing, because this profile change
			// happens outside performUpdate; they run before the caller's listener.
			if (result.isSuccessful()) {
				try {
					user.parseJson(result.getJsonObject());
					for (OnUpdateListener l : user.getUpdateObserver().getListeners()) {
						l.onUpdateComplete(user);
					}
					listener.onProfileChanged();
				} catch (Exception e) {
					Log.e("Cannot parse profile", e);
					listener.onProfileChangeFailed(Errors.UNKNOWN_ERROR);
				}
			} else {
				listener.onProfileChangeFailed(result.getError());
			}
		}
	}
	
	
	public interface OnPhoneConfirmationListener {
		public void onPhoneConfirmed();
		public void onPhoneConfirmationFailed(Errors error);
	}
	
	/**
	 * Same flow as ChageProfileTask, with the code as its only argument. The response is parsed as
	 * a profile, so phoneVerified and the other fields are updated before onPhoneConfirmed.
	 */
	private static class PhoneConfirmationTask extends AsyncTask<Void, Void, Response> {
		private User user;
		private OnPhoneConfirmationListener listener;
		private String code;
		
		public PhoneConfirmationTask(User user, String code, OnPhoneConfirmationListener listener) {
			this.user = user;
			this.code = code;
			this.listener = listener;
		}
		
		@Override
		protected Response doInBackground(Void... params) {
			return Server.sendRequest(Methods.VERIFY_PHONE, true, "code", code);
		}
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			
			if (result.isSuccessful()) {
				try {
					user.parseJson(result.getJsonObject());
					for (OnUpdateListener l : user.getUpdateObserver().getListeners()) {
						l.onUpdateComplete(user);
					}
					listener.onPhoneConfirmed();
				} catch (Exception e) {
					listener.onPhoneConfirmationFailed(Errors.UNKNOWN_ERROR);
				}
			} else {
				listener.onPhoneConfirmationFailed(result.getError());
			}
		}
	}
	
	

	public boolean isRecommendersRequired() {
		return recommendersRequired;
	}
	
	@Deprecated
	public int getPointsBalance() {
		return pointsBalance;
	}
	
	/**
	 *  @deprecated не использовать этот метод, сперва пользоваться getPortalBalanceMoney() 
	 */
	@Deprecated
	public int getPortalBalance() {
		return portalBalance;
	}
	
	/**
	 * @deprecated не использовать этот метод, сперва пользоваться getServiceBalanceMoney()
	 */
	@Deprecated
	public int getServiceBalance() {
	  return balance;
	}
	
	public Money getServiceBalanceMoney() {
	  return  balanceMoney;
	}
	
	public Money getPortalBalanceMoney() {
	  return portalBalanceMoney;
	}
	
	public Points getPointsBalancePoints() {
	  return pointsBalancePoints;
	}
	
	
	public String getBankAccount() {
		return bankAccount;
	}
	
	public String getBankId() {
		return bankId;
	}
	
	public String getBankIdLegal() {
		return bankIdLegal;
	}
	
	public String getBankAccountLegal() {
		return bankAccountLegal;
	}
	
	
	public String getRegistrationState() {
		return registrationState;
	}
	
	public boolean isBanned() {
		return banned;
	}
	
	public boolean isBankIntegrationEnabled() {
		return bankIntegrationEnabled;
	}
	
	public boolean isBankIntegrationAllowed() {
		return bankIntegrationAllowed;
	}
	
	
	public LastNotableEvent getLastNotableEvent() {
		return lastNotableEvent;
	}

	public void setTransportType(TransportType transportType) {
		this.transportType = transportType;
	}
	
	/**
	 * Falls back to PEDESTRIAN_AND_AUTO before any profile has set the type;
	 * getTransportTypeUnsafe returns the raw value, which may be null.
	 */
	public TransportType getTransportType() {
		return transportType == null ? TransportType.PEDESTRIAN_AND_AUTO : transportType;
	}
	
	public TransportType getTransportTypeUnsafe() {
		return transportType;
	}
	
	public boolean isFieldEditable(ProfileView.Field field) {
		return editableFields == null ? true : editableFields.contains(field);
	}
	
	public boolean isPhotoEditable(Photo photo) {
		return editablePhotos == null ? true : editablePhotos.contains(photo);
	}
	
	public ArrayList<String> getBankCardIntegrationCodes() {
		return bankCardIntegrationCodes;
	}
	
	/**
	 * Active only when a Reminder object exists and its text is non-empty.
	 */
	public boolean isReminderActive() {
		return reminderObj != null && !TextUtils.isEmpty(reminderObj.getText());
	}

	@Deprecated
	public String getReminder() {
		return reminder;
	}
	
	public Reminder getReminderObj() {
		return reminderObj;
	}

	public boolean isLegalEntity() {
		return legalEntity;
	}
	
	public boolean isOgrnApproved() {
		return ogrnApproved;
	}
	
	public String getOgrnNumber() {
		return ogrnNumber;
	}
	
	public String getVkontakteId() {
		return vkontakteId;
	}
	
	public String getBankCardNumber() {
		return bankCardNumber;
	}
	
	public Statistics getStatistics() {
		return statistics;
	}
	
	public boolean isRequestCallAllowed() {
		return isRequestCallAllowed;
	}
	
	public List<String> getMaskedBankCardNumbers() {
		return maskedBankCardNumbers;
	}
	
	
	@Deprecated
	public String getAddBankCardUrl() {
		return "";
	}
	
	public String getQuizCode() {
		return quizCode;
	}
	
	public void setQuizCode(String quizCode) {
		this.quizCode = quizCode;
	}	
  
  public String getEmergencyContactPhone() {
	return emergencyContactPhone;
  }
	
  public void setEmergencyContactPhone(String emergencyContactPhone) {
	this.emergencyContactPhone = emergencyContactPhone;
  }
  public String getAccountNumber() {
	return accountNumber;
  }
  
  public String getIfscNumber() {
  	return ifscNumber;
  }
  
  public boolean isSendMessageAllowed() {
	  return sendMessageAllowed;
  }

  public String getEmergencyContactPerson() {
		return emergencyContactPerson;
  }
	
  public void setEmergencyContactPerson(String emergencyContactPerson) {
		this.emergencyContactPerson = emergencyContactPerson;
  }
	
  public ArrayList<Vehicle> getVehicles() {
  	return vehicles;
  }
  
  public VacsData getVacsPaymentData() {
	  return vacsPaymentData;
  }
  
  public AliPayPaymentData getAliPayPaymentData() {
  	return aliPayPaymentData;
  }
  
  public String getSocialName() {
	  return socialName;
  }
  
  public String getRfcTaxCode() {
	  return rfcTaxCode;
  }
  
  public boolean getInvoiceAvailablility() {
	  return invoiceAvailablility;
  }
  
  public String getTaxAddress() {
	  return taxAddress;
  }
  
  public String getBankName() {
    return bankName;
  }

  public String getClabeNumber() {
    return clabeNumber;
  }

  public String getBankAccountHolderName() {
    return bankAccountHolderName;
  }

  public String getBankAccountNumber() {
    return bankAccountNumber;
  }

	public Integer getWithdrawalBankId() {
		return withdrawalBankId;
	}
  /**
   * Пока после телефонного интервью не отмечен просмотр обучающего слайдшоу,
   * профиль требует обновления при каждой проверке.
   */
  @Override
  public boolean needsUpdate() {
	  // In any other state the interval check of the base class decides.
	  if(lastNotableEvent == LastNotableEvent.PASSED_PHONE_INTERVIEW ) 
		  return true;
	  else
		  return super.needsUpdate();
  }
  
  /**
   * Starts the service only when LocationTrackingService says it should run and it is not already
   * running, so repeated calls from setStatus and onUpdateComplete send no extra start commands.
   */
  private void requestLocationTracking() {
		if (LocationTrackingService.shouldBeRunning() && !LocationTrackingService.isRunning()) {
			Context context = DApplication.getInstance();
			Intent i = new Intent();
		    i.setClass(context, LocationTrackingService.class);
			context.startService(i);
		}
	}

	/**
	 * The stop travels as a start command carrying the stop_request extra, and it is sent only
	 * while the service is running.
	 */
	private void requestLocationTrackingStop() {
		if (LocationTrackingService.isRunning()) {
			Context context = DApplication.getInstance();
			Intent i = new Intent();
		    i.setClass(context, LocationTrackingService.class);
		    i.putExtra("stop_request", true);
			context.startService(i);
		}
	}
	
	private void scheduleAlarmForOrder(Order activeOrder) {
		long now = new Date().getTime();
		// Start times now or in the past are skipped, so no alarm is set for an order already
		// under way.
		if (now < activeOrder.getStartDate()) {
	    	Context context = DApplication.getInstance();
			
	    	Intent intent = new Intent(context, AlarmReciever.class);
			intent.putExtra(AlarmReciever.EXTRA_TYPE, AlarmReciever.TYPE_ORDER_START);
			// Every order uses the same request code 100 and an equal intent, so each call
			// replaces the pending alarm instead of adding one; onUpdateComplete therefore sets
			// it only for the earliest future start.
			PendingIntent sender = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at the wall-clock start time and wakes the device if it is asleep.
			am.set(AlarmManager.RTC_WAKEUP, activeOrder.getStartDate(), sender);
			
			Log.i("Alarm set for " + activeOrder.getName());
	    }
	}
	
	/**
	 * Rebuilds a PendingIntent that matches the one from scheduleAlarmForOrder: the same request
	 * code 100 and an intent equal under Intent.filterEquals, which ignores extras. cancel then
	 * removes the pending order-start alarm, if there is one.
	 */
	private void unscheduleAllAlarams() {
		Context context = DApplication.getInstance();
		
    	Intent intent = new Intent(context, AlarmReciever.class);
		intent.putExtra(AlarmReciever.EXTRA_TYPE, AlarmReciever.TYPE_ORDER_START);
		PendingIntent sender = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		Log.i("All alarms has been removed");
	}
}
