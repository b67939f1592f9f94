/*
 * Static helpers shared by the search and profile forms: they turn a birth date into an age and
 * read the form's choices and trimmed text fields.
 */
package com.obvevo.netherlandsdatingsite;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Helper {

    /**
     * Dates are exchanged as yyyy-MM-dd. Locale.US keeps the digits ASCII on every device.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // age in whole years from a yyyy-MM-dd birth date
    public static String BirthDateToAge(String birth_date) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(DATE_FORMAT.parse(birth_date));
        } catch (ParseException e) {
            // A date that cannot be parsed gives an empty string instead of an age.
            return "";
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Month times 100 plus day compares month and day as one number. For a birthday in June
        // (month 5, counted from 0) on day 10, the value is 510. Today, June 5, gives 505. Since
        // 505 is less than 510, the birthday has not come yet this year and the age drops by one.
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return String.valueOf(age);
    }

    // the choices that the search form and the profile update form share (layout form_profile)
    public static HashMap<String, String> formMap(View form, List<ProfilePlace> profilePlaceList) {
        HashMap<String, String> map = new HashMap<>();
        if (((CompoundButton) form.findViewById(R.id.radioMale)).isChecked()) {
            map.put("gender", "m");
        }
        // If both radio buttons were checked, female would win because it is put last. With
        // neither checked, no gender key is sent.
        if (((CompoundButton) form.findViewById(R.id.radioFemale)).isChecked()) {
            map.put("gender", "f");
        }

        boolean looking_for_male = ((CompoundButton) form.findViewById(R.id.checkBoxLookingForMale)).isChecked();
        boolean looking_for_female = ((CompoundButton) form.findViewById(R.id.checkBoxLookingForFemale)).isChecked();
        // Both flags are sent together, and only if at least one box is checked. For example, only
        // male checked gives looking_for_male=1 and looking_for_female=0.
        if (looking_for_male || looking_for_female) {
            map.put("looking_for_male", looking_for_male ? "1" : "0");
            map.put("looking_for_female", looking_for_female ? "1" : "0");
        }

        int place = ((Spinner) form.findViewById(R.id.spinnerPlace)).getSelectedItemPosition();
        // Position 0 counts as no choice. profilePlaceList must be the list behind the place
        // spinner, because the spinner position is used directly as an index into it.
        if (place > 0) {
            map.put("place", profilePlaceList.get(place).Code);
        }
        return map;
    }

    public static String text(View form, int editTextId) {
        return ((EditText) form.findViewById(editTextId)).getText().toString().trim();
    }
}
