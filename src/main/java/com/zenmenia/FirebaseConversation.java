/*
 * Gson-mapped conversation record holding the participants, last message, timestamp, and per-user
 * last-seen and typing maps. The helper methods compare keys of users, a map from user id to
 * username, with the id of the profile held by AppUserManager. getName and getOtherId return the
 * first other participant's name or id, and return "" when there is no profile or no users map.
 * isMine reports whether the current user is a key.
 */
package com.zenmenia;

import com.google.gson.annotations.SerializedName;
import com.zentera.AppUserManager;

import java.io.Serializable;
import java.util.Map;

public class FirebaseConversation implements Serializable {

    @SerializedName("id")
    public String id;

    /**
     * id to username
     */
    @SerializedName("users")
    public Map<String,String> users;

    @SerializedName("lastMessage")
    public String lastMessage;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("lastSeen")
    public Map<String,Long> lastSeen;

    @SerializedName("usersTyping")
    public Map<String,Boolean> usersTyping;

    @SerializedName("hidden")
    public boolean hidden = false;

    public String getName() {

        if (AppUserManager.getInstance().getProfile() != null && this.users != null) {

            // Returns the first non-matching key in the map's iteration order, so a map holding
            // only the current user ends with "".
            for (String userId : this.users.keySet()) {

                if (!userId.equals(AppUserManager.getInstance().getProfile().getId())) {

                    return this.users.get(userId);
                }
            }
        }

        return "";
    }

    public boolean isMine() {

        if (AppUserManager.getInstance().getProfile() != null && this.users != null) {

            for (String userId : this.users.keySet()) {

                if (userId.equals(AppUserManager.getInstance().getProfile().getId())) {

                    return true;
                }
            }
        }

        return false;
    }

    public String getOtherId() {

        if (AppUserManager.getInstance().getProfile() != null && this.users != null) {

            for (String userId : this.users.keySet()) {

                if (!userId.equals(AppUserManager.getInstance().getProfile().getId())) {

                    return userId;
                }
            }
        }

        return "";
    }

    /**
     * Has no null checks: a null users map or a missing profile throws NullPointerException. It
     * relabels the current user's own entry as "Deleted user".
     */
    public void setUsernameDeleted() {

        if(users.containsKey(AppUserManager.getInstance().getProfile().getId())) {

            users.put(AppUserManager.getInstance().getProfile().getId(),"Deleted user");
        }
    }
}
