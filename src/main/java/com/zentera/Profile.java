/*
 * Holds one user profile as Gson maps it from server JSON, plus views the app derives from it:
 * avatar choice, filtered media, age, distance and match flags. The avatar, valid-list and video
 * getters keep only entries with status >= 0, so a negative status hides an entry. The settings
 * map holds Boolean flags under the static key constants. Setters create the map when it is
 * missing, and the is* readers fall back to a default when the map or value is absent. The
 * relation field is a bit set that the like, skip and match checks read.
 */
package com.zentera;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Profile implements Serializable
{
	@SerializedName("_id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("username")
	private String username;
	@SerializedName("email")
	private String email;
	/**
	 * No SerializedName here, so Gson uses the field name itself as the JSON key.
	 */
	private String password;
	@SerializedName("images")
	private ArrayList<ProfileImage> images = new ArrayList<ProfileImage>();
	@SerializedName("user")
	private String userId;
	@SerializedName("device")
	private String device;
	@SerializedName("media")
	private ArrayList<ProfileMedia> media = new ArrayList<ProfileMedia>();
	@SerializedName("facebookToken")
	private String facebookToken;
	@SerializedName("google")
	private String googleIdToken;
	/**
	 * -1 marks an unknown age; setAge(String) falls back to it on bad input, and getAge returns it
	 * when no birthday-based age of 18 or more can be worked out.
	 */
	@SerializedName("age")
	private int age = -1;
	@SerializedName("gender")
	private String gender;
	@SerializedName("orientation")
	private String orientation;
	/**
	 * Epoch milliseconds; getAge treats 0 as no birthday, and for other users any value <= 0.
	 */
	@SerializedName("birthday")
	private long birthday;
	/**
	 * Bit set: 1 is read by likedHim, 2 by skippedHim and 4 by likedMe, while isMatched compares
	 * the whole value.
	 */
	@SerializedName("relation")
	private int relation;
	@SerializedName("settings")
	private HashMap<String, Object> settings = new HashMap<String, Object>();
	@SerializedName("preference")
	private String preference;
	@SerializedName("instagram")
	private String instagram;
	@SerializedName("snapchat")
	private String snapchat;
	@SerializedName("deleted")
	private boolean deleted;
	@SerializedName("bio")
	private String bio;
	@SerializedName("tracker")
	private HashMap<String, ProfileTracker> tracker;
	@SerializedName("locked_chat")
	private boolean lockedChat;
	@SerializedName("distance")
	private float distance;
	@SerializedName("traits")
	private ArrayList<Trait> traits;
	
	
	/**
	 * Copies fields from the /me response, so email, username, relation and distance keep their
	 * defaults. Settings come from the nested User, and User.getSettings returns its own field, so
	 * later flag changes here also land in that User's map.
	 */
	public Profile(MeDataResponse meRes){
		id = meRes.getId();
		name = meRes.getName();
		age = meRes.getAge();
		birthday = meRes.getBirthday();
		meRes.getLocation();
		gender = meRes.getGender();
		orientation = meRes.getOrientation();
		preference = meRes.getPreference();
		instagram = meRes.getInstagram();
		snapchat = meRes.getSnapchat();
		images = meRes.getImages();
		media = meRes.getMedia();
		bio = meRes.getBio();
		tracker = meRes.getTracker();
		traits = meRes.getTraits();
		User user = meRes.getUser();
		setSettings(user.getSettings());
	}
	
	/**
	 * Stores the inverse because the map keeps a mute flag: enableEmail(true) puts false under the
	 * mute key, which isEnableEmail reads back as enabled.
	 */
	public void enableEmail(boolean enable)
	{
		if (settings == null)
		{
			settings = new HashMap<String, Object>();
		}
		settings.put(MUTE_EMAIL_SETTING, !enable);
	}
	
	/**
	 * Same inverted mute flag as enableEmail, under the push key.
	 */
	public void enablePush(boolean enable)
	{
		if (settings == null)
		{
			settings = new HashMap<String, Object>();
		}
		settings.put(MUTE_PUSH_SETTING, !enable);
	}
	
	/**
	 * Identity is the server id alone. A profile with a null id equals nothing, not even itself.
	 * hashCode gives it 0, which stays consistent because equal profiles share an id.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Profile) || id == null)
			return false;
		return id.equals(((Profile)obj).getId());
	}

	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}
	
	/**
	 * Has two paths. For the signed-in user's own profile (same id as the one AppUserManager
	 * holds), age is worked out from that stored profile's birthday, and only when settings has
	 * has_birthday true and birthday is nonzero. For anyone else it comes from this birthday when
	 * positive. On either path a result under 18 falls back to the age field, so a birthday giving
	 * 16 returns the server age or -1.
	 */
	public int getAge()
	{
	    if (AppUserManager.getInstance().getProfile() != null && AppUserManager.getInstance().getProfile().id != null && AppUserManager.getInstance().getProfile().id.equals(id)) {
	        if (settings != null && settings.containsKey("has_birthday") && (Boolean) settings.get("has_birthday") && birthday != 0) {
	            Calendar cal = Calendar.getInstance();
	            cal.setTimeInMillis(System.currentTimeMillis());
	            Calendar birthCal = Calendar.getInstance();
	            birthCal.setTimeInMillis(AppUserManager.getInstance().getProfile().getBirthday());

	            // Example: today is 10 April 2024 and the birthday is 29 May 2000, so 24 - 1
	            // = 23.
	            int age = cal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
	            // Calendar.MONTH counts from 0, so month*100+day orders dates within a year: 10
	            // April gives 310 and 29 May gives 429, and 310 < 429 means the birthday has not
	            // come yet.
	            if (cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.MONTH) * 100 + birthCal.get(Calendar.DAY_OF_MONTH))
	            {
	                age--;
	            }
	            if (age >= 18)
                {
                    return age;
                }
            }
            // For the own profile, when no usable birthday-based age was found, the server age is
            // returned even if this.birthday is set, and the path below is skipped.
            return this.age;
        }
        if (birthday > 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            Calendar birthCal = Calendar.getInstance();
            birthCal.setTimeInMillis(birthday);
            int years = cal.get(Calendar.YEAR)
                    - birthCal.get(Calendar.YEAR);
            if (cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.MONTH) * 100 + birthCal.get(Calendar.DAY_OF_MONTH))
            {
                years--;
            }
            if (years >= 18) {
                return years;
            }
        }
		return age;
	}
	
	/**
	 * Returns the raw field with no birthday logic, so a value given to setAge reaches signup
	 * unchanged.
	 */
	public int getAgeForSignup()
	{
		return this.age;
	}
	
	/**
	 * Prefers the first media entry of type "image" with status >= 0, then the first images entry
	 * with status >= 0, and otherwise returns null; list order decides which picture wins.
	 */
	public String getAvatar()
	{
		if (media != null && !this.media.isEmpty())
		{
			for (ProfileMedia pm : this.media)
			{
				if("image".equals(pm.getType()) && (pm.getStatus() >= 0)){
					return pm.getImageUrl();
				}
			}
		}
		
		if (this.images != null && !this.images.isEmpty()) {
			for (ProfileImage img : this.images)
			{
			    if(img.getStatus() >= 0){
			        return img.getUrl();
                }
			}
		}
		return null;
	}
	
	public String getBio()
	{
		return bio;
	}
	
	public long getBirthday()
	{
		return birthday;
	}
	
	public String getDevice()
	{
		return device;
	}

	/**
	 * Truncates toward zero and lifts 0 to 1, so 0.4 and 1.9 both show as 1 and 2.7 shows as 2.
	 */
	public int getDistance()
    {
        int dist = (int)distance;
        if(dist == 0) dist = 1;
        return dist;
    }

	public String getEmail() {
		return email;
	}

	public String getFacebookToken() {
		return facebookToken;
	}

	public String getGender()
	{
		return gender;
	}
	
	public String getGoogleIdToken()
	{
		return googleIdToken;
	}

	public String getId() {
		return id;
	}

	public ArrayList<ProfileImage> getImages()
	{
		return images;
	}

	public String getInstagram()
	{
		return instagram;
	}
	
	public ArrayList<ProfileMedia> getMedia()
	{
		return media;
	}
	
	public String getName() {
		return name;
	}
	
	public String getOrientation()
	{
		return orientation;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public int getRelation()
	{
		return relation;
	}
	
	public HashMap<String, Object> getSettings()
	{
		return settings;
	}
	
	public String getSnapchat()
	{
		return snapchat;
	}
	
	/**
	 * Only the "swipe" entry is used. A missing map or key gets a new tracker with total 0, kept so
	 * that counts add up; never null.
	 */
	public ProfileTracker getTracker()
	{
		if (tracker != null && tracker.containsKey("swipe"))
		{
			return tracker.get("swipe");
		}
		if (tracker == null)
		{
			tracker = new HashMap<>();
		}
		tracker.put("swipe", new ProfileTracker());
		return tracker.get("swipe");
	}
	
	public ArrayList<Trait> getTraits()
    {
        return traits;
    }
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * Returns null when images is null, unlike getVideos and getVisibleTraits, which return an
	 * empty list, so callers must check.
	 */
	public ArrayList<ProfileImage> getValidImages()
	{
		if (this.images == null)
		{
			return null;
		}

		ArrayList<ProfileImage> filtered = new ArrayList<ProfileImage>();

		for (ProfileImage image: this.images)
		{
			if (image.getStatus() >= 0)
			{
				filtered.add(image);
			}
		}
		
		return filtered;

	}
	
	/**
	 * Same status filter as getValidImages, applied to every media type, images and videos alike.
	 */
	public ArrayList<ProfileMedia> getValidMedia()
	{
		if (this.media == null)
		{
			return null;
		}
		
		ArrayList<ProfileMedia> filtered = new ArrayList<ProfileMedia>();
		
		for (ProfileMedia image: this.media)
		{
			if (image.getStatus() >= 0)
			{
				filtered.add(image);
			}
		}
		
		return filtered;
		

	}
	
	/**
	 * Counts the same entries getVideos returns without building the list; hasVideos stops at the
	 * first one.
	 */
	public int getVideoNumber()
	{
		if (this.media == null) return 0;
		int number = 0;
		for (ProfileMedia m : this.media)
		{
			if ("video".equals(m.getType()))
			{
				if (m.getStatus() >= 0) {
					number++;	
				}
			}
		}
		return number;
	}
	
	public ArrayList<ProfileMedia> getVideos()
	{
		ArrayList<ProfileMedia> videos = new ArrayList<ProfileMedia>();
		if (media == null)
		{
			return videos;
		}
		
		for (ProfileMedia media: media)
		{
			if("video".equals(media.getType()))
			{
				if(media.getStatus() >= 0)
				{
					videos.add(media);	
				}
			}
		}
		return videos;
	}
	
	public ArrayList<Trait> getVisibleTraits()
    {
        ArrayList<Trait> visibleTraits = new ArrayList<Trait>();
        if (traits == null)
        {
            return visibleTraits;
        }
        for (Trait trait : traits)
        {
            // Only a value of exactly 1 counts as visible; 0 or any other number is left out.
            if (trait.getValue() == 1)
            {
                visibleTraits.add(trait);
            }
        }
        return visibleTraits;
    }
	
	public boolean hasVideos()
	{
		if(media == null) return false;
		for(ProfileMedia media : this.media){
			if("video".equals(media.getType())){
				if(media.getStatus() >= 0){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Any gender other than "male", null included, takes the second branch, and any orientation
	 * other than "straight" gives the same gender. For example, a null gender with "straight"
	 * gives "male", and "male" with a null orientation gives "male".
	 */
	public String interestedIn() {
		if ("male".equals(this.gender)) {
			if ("straight".equals(orientation)) {
				return "female";	
			} else {
				return "male";
			}
		} else {
			if ("straight".equals(orientation)) {
				return "male";
			}
			else {
				return "female";
			}
		}
	}
	
	/**
	 * A null map, a missing key or a non-Boolean value all end in false, because the catch absorbs
	 * the null-pointer and cast exceptions. This reads the settings key, not the lockedChat field.
	 */
	public boolean isChatVIP()
	{
		boolean enable = false;
		try {
			if (settings.containsKey(Profile.CHAT_VIP_SETTING) && (Boolean)settings.get(Profile.CHAT_VIP_SETTING)) {
				enable = true;
			}
		}
		catch (Exception e)
		{
		}
		return enable;
		
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	/**
	 * Defaults to true: only a Boolean true under the mute key turns it off, and a null map or a
	 * value of the wrong type leaves it enabled.
	 */
	public boolean isEnableEmail()
	{
		boolean enableEmail = true;
		try {
			if (settings.containsKey(Profile.MUTE_EMAIL_SETTING) && (Boolean)settings.get(Profile.MUTE_EMAIL_SETTING)) {
				enableEmail = false;
			}
		}
		catch (Exception e)
		{
		}
		return enableEmail;
	}
	
	public boolean isEnablePush()
	{
		boolean enablePush = true;
		try {
			if (settings.containsKey(Profile.MUTE_PUSH_SETTING) && (Boolean)settings.get(Profile.MUTE_PUSH_SETTING)) {
				enablePush = false;
			}
		}
		catch (Exception e)
		{
		}
		return enablePush;
		
	}
	
	/**
	 * Like the other hide flag, this defaults to false when the map is null, the key is missing or
	 * the value is not a Boolean.
	 */
	public boolean isHideAge()
	{
		boolean hide = false;
		try {
		if (settings.containsKey(HIDE_AGE_SETTING) && (Boolean)settings.get(HIDE_AGE_SETTING)) {
			hide = true;
		}
		}
		catch (Exception e)
		{
		}
		return hide;
	}
	
	public boolean isHideDistance()
	{
		boolean hide = false;
		try {
		if (settings.containsKey(HIDE_DISTANCE_SETTING) && (Boolean)settings.get(HIDE_DISTANCE_SETTING)) {
			hide = true;
		}
		}
		catch (Exception e)
		{
		}
		return hide;
	}
	
	public boolean isLockedChat() {
		return lockedChat;
	}
	
	/**
	 * Requires exact equality with MASK_MATCHED, which has the 1 and 4 bits set. A relation of 7
	 * has both like bits but also the skip bit, so it is not matched even though likedHim and
	 * likedMe are both true.
	 */
	public boolean isMatched()
	{
		return (this.relation == MASK_MATCHED);
	}
	
	/**
	 * Each relation check logs the raw value under the same tag before testing its bit.
	 */
	public boolean likedHim() {
		
		Log.d("MATCH DEBUG", String.valueOf(this.relation));
		return (this.relation & 1)!=0;
	}
	
	public boolean likedMe() {
		Log.d("MATCH DEBUG", String.valueOf(this.relation));
		return (this.relation & 4)!=0;
	}
	
	public void setAge(int age)
	{
		this.age = age;
	}
	
	public void setBio(String bio)
	{
		this.bio = bio;
	}
	
	public void setBirthday(long birthday)
	{
		this.birthday = birthday;
	}
	
	public void setChatVip(boolean isChatVIP)
	{
		if (this.settings == null)
		{
			this.settings = new HashMap<String, Object>();
		}
		this.settings.put(CHAT_VIP_SETTING, isChatVIP);
	}
	
	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}
	
	public void setDevice(String device)
	{
		this.device = device;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setFacebookToken(String facebookToken)
	{
		this.facebookToken = facebookToken;
	}
	
	public void setGender(String gender)
	{
		this.gender = gender;
	}
	
	public void setGoogleIdToken(String googleIdToken)
	{
		this.googleIdToken = googleIdToken;
	}
	
	public void setHideAge(boolean hide)
	{
		if (this.settings == null){
			this.settings = new HashMap<String, Object>();
		}
		this.settings.put(HIDE_AGE_SETTING, hide);
	}
	
	public void setHideDistance(boolean hide)
	{
		if (this.settings == null){
			this.settings = new HashMap<String, Object>();
		}
		this.settings.put(HIDE_DISTANCE_SETTING, hide);
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setImages(ArrayList<ProfileImage> images) {
		this.images = images;
	}

	public void setInstagram(String instagram)
	{
		this.instagram = instagram;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	
	public void setOrientation(String orientation)
	{
		this.orientation = orientation;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setRelation(int relation)
	{
		this.relation = relation;
	}
	
	public void setSettings(HashMap<String, Object> settings) {
		this.settings = settings;
	}
	
	public void setSnapchat(String snapchat)
	{
		this.snapchat = snapchat;
	}
	
	public void setTraits(ArrayList<Trait> traits)
    {
        this.traits = traits;
    }
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public boolean skippedHim() {
		Log.d("MATCH DEBUG", String.valueOf(this.relation));
		return (this.relation & 2)!=0;
	}
	
	/**
	 * Public mutable counter: callers change total in place on the instance getTracker returns,
	 * which stays stored in the map.
	 */
	public static class ProfileTracker implements Serializable
	{
		@SerializedName("total")
		public int total = 0;
	}

	/**
	 * Integer.valueOf throws on null or non-numeric text such as "abc", and the catch then resets
	 * age to -1, the unknown value.
	 */
	public void setAge(String text) {
		try {
			this.age = Integer.valueOf(text);
		} catch (Exception e) {
			this.age = -1;
		}		
	}

	/**
	 * No-argument constructor for Gson and for building by hand; the field initializers still give
	 * empty images, media and settings and an age of -1.
	 */
	public Profile() {
	}

	public static int MASK_MATCHED = 5;
	
	/**
	 * Keys into the settings map; every reader expects a Boolean value under them.
	 */
	public static String CHAT_VIP_SETTING = "locked_chat";
	public static String HIDE_AGE_SETTING = "hide_age";
	public static String HIDE_DISTANCE_SETTING = "hide_distance";
	public static String MUTE_PUSH_SETTING = "mute_push_notifications";
	public static String MUTE_EMAIL_SETTING = "mute_email_notifications";
}
