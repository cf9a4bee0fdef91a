/*
 * Keeps user accounts as a JSON array, stored as one string under "usps" in the private "spMain"
 * SharedPreferences. Every method rereads and reparses that string, so nothing is cached between
 * calls. Entries carry "un", "pw", "ut", "id" and "rg" fields plus a "cu" flag marking the current
 * user. add, edit and delete save the array first and then move that flag through setUserCurrent.
 * Current-user lookups go through getCurrentUser. Problems go into errorstring and, unless
 * errorReportSilent was called, a centered long Toast.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManager {

    /**
     * Starts true from the Context constructor; errorReportSilent clears it. This flag suppresses
     * the success toasts of add, edit and delete as well as the error toasts.
     */
    private boolean saytoast;
    /**
     * Holds the last failure text from update, add or edit. A later success never clears it.
     */
    private String errorstring;
    private Context context;

    /**
     * Leaves context null and saytoast false, while every storage method reads context.
     */
    public UserManager() {
    }

    public UserManager ( Context ct ) {
        this.saytoast = true;
        this.errorstring = "";
        this.context = ct;
    }

    public void errorReportSilent () { this.saytoast = false; }

    public String errorGetDescription () { return this.errorstring; }

    /**
     * A user is the pair of name and "rg", with a missing "rg" read as 0. For example, a stored
     * ("bob", 0) makes ("bob", 0) true but ("bob", 1) false. An unreadable store gives false.
     */
    public boolean isUserIn ( String un, int reg ) {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return false;
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                // optJSONObject gives null for a non-object element, so optString throws. The
                // catch then ends the scan with false.
                JSONObject js = users.optJSONObject(t);
                String nun = js.optString("un");
                if ( (nun.equals(un)) &&
                     (js.optInt("rg",0)==reg)) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Changes every entry matching (un, rg), not just the first. An empty ps or ut, or an id of 0,
     * leaves that field unchanged. Storage is rewritten even when nothing matched,
     * and true is returned; only a failure shows the error toast.
     */
    public boolean update ( String un, String ps, String ut, int id, int reg ) {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return false;
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                JSONObject js = users.optJSONObject(t);
                int rg = js.optInt("rg",0);
                String nun = js.optString("un");
                // un, ps and ut are dereferenced, so they must be non-null.
                if ((un.equals(nun))&&
                        (rg==reg)) {
                    // If a put fails, the remaining fields of this entry are skipped, but the scan
                    // goes on to the next entries.
                    try {
                        if (!ps.isEmpty()) js.put("pw",ps);
                        if (!ut.isEmpty()) js.put("ut",ut);
                        if (id!=0) js.put("id",id);
                        // rg already equals reg here. An entry whose "rg" was absent (read as 0)
                        // gets an explicit 0 written.
                        js.put("rg",reg);
                    } catch (Exception e) {
                    }
                }
            }
            this.saveUsersToSP(users);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.errorstring = "exception trown during update";
        }
        // Reached only from the outer catch, so errorstring holds the text set just above.
        if (this.saytoast) {
            Toast toast = Toast.makeText(this.context.getApplicationContext(), this.errorstring, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
        return false;
    }

    public boolean add ( String un, String ps, String us, int id, int rg ) {
        // 0 is registration for spider
        if (this.isUserIn(un,rg)) {
            String errstr = "";
            // Only 0 and 1 have a label. Any other rg leaves the prefix empty, and the message
            // then starts with " : ".
            if (rg==0)  { errstr = this.context.getString(R.string.reg_regsystem_spider); }
            if (rg==1) { errstr = this.context.getString(R.string.reg_regsystem_scout); }
            this.errorstring = errstr + " : " + this.context.getString(R.string.users_eserexists);
            if (this.saytoast) {
                Toast toast = Toast.makeText(this.context.getApplicationContext(), this.errorstring, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
            return false;
        }
        // Reread after isUserIn, because that call parsed its own copy.
        JSONArray users = this.getUsersFromSP();
        if (users==null) return false;
        JSONObject js = new JSONObject();
        try {
            js.put("un",un);
            js.put("pw",ps);
            js.put("ut",us);
            js.put("id",id);
            js.put("rg",rg);
        } catch (Exception e) {
        }
        // Appended last, so its index is length - 1, which then becomes the current user.
        users.put(js);
        this.saveUsersToSP(users);
        if (users.length() > 0) {
            this.setUserCurrent(users.length() - 1);
        }
        if (this.saytoast) {
            String errstr1 = this.context.getString(R.string.users_user);
            String errstr2 = this.context.getString(R.string.users_added);
            String finalstr = errstr1 + " [ " + un + " ] " + errstr2;
            Toast toast = Toast.makeText(this.context.getApplicationContext(), finalstr, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
        return true;
    }

    /**
     * Rebuilds the array with the entry at pos replaced. No duplicate check is made, unlike add. A
     * pos outside the list replaces nothing, yet the array is still saved and true returned.
     */
    public boolean edit ( int pos, String un, String ps, int rg ) {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return false;
        JSONArray nusers = new JSONArray();
        try {
            int len = users.length();
            for (int t=0 ; t < len ; t++) {
                JSONObject js = users.optJSONObject(t);
                String nun = js.optString("un");
                String nps = js.optString("pw");
                int nrg = js.optInt("rg",0);
                if (t==pos) {
                    // The replacement holds only un, pw and rg. The old "ut" and "id" are not
                    // copied, and "cu" comes back through setUserCurrent(pos).
                    JSONObject js2 = new JSONObject();
                    js2.put("un",un);
                    js2.put("pw",ps);
                    js2.put("rg",rg);
                    nusers.put(js2);
                    String errstr = this.context.getString(R.string.users_nochanges);
                    String changes = "";
                    // Messages accumulate in the order name, password, registration. Example: a
                    // rename from "a" to "b" with the same pw and rg gives users_user + " [ a ] "
                    // + users_changedto + " [ b ] ".
                    if (!nun.equals(un)) {
                        String errstr1 = this.context.getString(R.string.users_user);
                        String errstr2 = this.context.getString(R.string.users_changedto);
                        changes = changes + errstr1 + " [ " + nun + " ] " + errstr2 + " [ " + un + " ] ";
                    }
                    if (!nps.equals(ps)) {
                        String errstr3 = this.context.getString(R.string.users_passchanged);
                        changes = changes + errstr3 + " ";
                    }
                    if (nrg != rg) {
                        String errstr4 = this.context.getString(R.string.users_regchanges);
                        changes = changes + errstr4 + " ";
                    }
                    // With no difference found, the users_nochanges text is shown instead.
                    if (!changes.equals("")) errstr = changes;
                    if (this.saytoast) {
                        Toast toast = Toast.makeText(this.context.getApplicationContext(), errstr, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    nusers.put(js);
                }
            }
            this.saveUsersToSP(nusers);
            // Makes the edited entry current. For an out-of-range pos this clears every flag, so
            // getCurrentUser falls back to 0.
            this.setUserCurrent(pos);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.errorstring = this.context.getString(R.string.users_exception);
            if (this.saytoast) {
                Toast toast = Toast.makeText(this.context.getApplicationContext(), this.errorstring, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            return false;
        }
    }

    public void delete ( int pos ) {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return;
        // Read before removal so the toast can still name the deleted user.
        String un = this.getAtUsername(pos);
        try {
            JSONArray nusers = new JSONArray();
            int len = users.length();
            boolean found = false;
            for (int t = 0; t < len; t++) {
                JSONObject js = users.optJSONObject(t);
                // Positions are indexes into the stored order, the same order getUserNames
                // returns.
                if (t!=pos) {
                    nusers.put(js);
                } else {
                    found = true;
                }
            }
            this.saveUsersToSP(nusers);
            if (nusers.length() > 0) {
                // The first remaining entry becomes current whichever entry was current before. An
                // emptied list keeps no flag.
                this.setUserCurrent(0);
            }
            // An out-of-range pos still rewrites storage and resets the current user, but shows no
            // toast.
            if ((found) && (this.saytoast)) {
                String errstr1 = this.context.getString(R.string.users_user);
                String errstr2 = this.context.getString(R.string.users_deleded);
                String finalstr = errstr1 + " [ " + un + " ] " + errstr2;
                Toast toast = Toast.makeText(this.context.getApplicationContext(), finalstr, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        } catch (Exception e) { }
    }

    /**
     * Index i of the result matches position i used by getAt*, edit, delete and setUserCurrent.
     */
    public ArrayList<String> getUserNames () {
        ArrayList<String> res = new ArrayList<>();
        JSONArray users = this.getUsersFromSP();
        if (users==null) return res;
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                JSONObject js = users.optJSONObject(t);
                String un = js.optString("un");
                res.add(un);
            }
        } catch (Exception e) {
            // Any failure gives an empty list rather than a partial one.
            res.clear();
        }
        return res;
    }

    /**
     * The loop reaches only index pos, so a negative or too-large pos gives "".
     */
    public String getAtPassword ( int pos ) {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return "";
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                if (t==pos) {
                    JSONObject js = users.optJSONObject(t);
                    return js.optString("pw","");
                }
            }
        } catch (Throwable ignored) { }
        return "";
    }

    public String getAtUsername ( int pos ) {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return "";
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                if (t==pos) {
                    JSONObject js = users.optJSONObject(t);
                    return js.optString("un","");
                }
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Missing "rg", an unreadable store or no entry at the current position all give 0.
     */
    public int getCurrentUserRegistration () {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return 0;
        try {
            int pos = this.getCurrentUser();
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                if (t==pos) {
                    JSONObject js = users.optJSONObject(t);
                    return js.optInt("rg",0);
                }
            }
        } catch (Throwable ignored) { }
        return 0;
    }

    /**
     * Returns the parsed entry itself, including its "cu" flag. Changes to it reach storage only
     * through saveUsersToSP. Gives null for an unreadable store or an empty list.
     */
    public JSONObject getCurrentUserCreds () {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return null;
        try {
            int pos = this.getCurrentUser();
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                if (t==pos) {
                    return users.optJSONObject(t);
                }
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * The last entry flagged "cu" wins. With no flag, or an empty list, the result is 0, so
     * callers must still check the position exists.
     */
    public int getCurrentUser () {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return 0;
        int pos = 0;
        try {
            try {
                int len = users.length();
                for ( int t=0 ; t < len ; t++ ) {
                    JSONObject js = users.optJSONObject(t);
                    boolean cu = js.optBoolean("cu",false);
                    if (cu) pos = t;
                }
            } catch (Exception e) {
                System.out.println("setUserCurrent()");
                e.printStackTrace();
            }
            return pos;
        } catch (Throwable ignored) { }
        return pos;
    }

    /**
     * Same as getAtPassword(getCurrentUser()).
     */
    public String getPasswordOfCurrentUser () {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return "";
        int pos = this.getCurrentUser();
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                if (t==pos) {
                    JSONObject js = users.optJSONObject(t);
                    return js.optString("pw","");
                }
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Same as getAtUsername(getCurrentUser()).
     */
    public String getUsernameOfCurrentUser () {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return "";
        int pos = this.getCurrentUser();
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                if (t==pos) {
                    JSONObject js = users.optJSONObject(t);
                    return js.optString("un","");
                }
            }
        } catch (Throwable ignored) { }
        return "";
    }

    public JSONArray getUsersFromSP () {
        SharedPreferences sp = this.context.getSharedPreferences("spMain", Context.MODE_PRIVATE);
        // A missing key gives "[]", an empty list. Text that doesn't parse gives null, which every
        // caller treats as failure.
        String idus = sp.getString("usps", "[]");
        try {
            return new JSONArray(idus);
        } catch (Throwable e) {
            return null;
        }
    }

    public void saveUsersToSP ( JSONArray users ) {
        SharedPreferences sp = this.context.getSharedPreferences("spMain", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putString("usps", users.toString());
        // commit writes before returning, so the next getUsersFromSP in the same sequence sees
        // this array. Its boolean result is ignored.
        edt.commit();
    }

    /**
     * Afterwards at most one entry is flagged: the one at pos, or none when pos is outside the
     * list.
     */
    public void setUserCurrent ( int pos ) {
        JSONArray users = this.getUsersFromSP();
        if (users==null) return;
        try {
            int len = users.length();
            for ( int t=0 ; t < len ; t++ ) {
                JSONObject js = users.optJSONObject(t);
                // Clearing every entry first drops any earlier current user along with duplicate
                // flags.
                js.put("cu",false);
                if (t==pos) {
                    js.put("cu",true);
                }
            }
            this.saveUsersToSP(users);
        } catch (Exception e) {
            System.out.println("setUserCurrent()");
            e.printStackTrace();
        }
    }
}
