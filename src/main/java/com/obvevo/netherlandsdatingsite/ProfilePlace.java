/*
 * A place choice. Name is shown in the spinner, and Code goes into the form maps.
 */
package com.obvevo.netherlandsdatingsite;

public class ProfilePlace {
    public String Code;
    public String Name;

    // what the place Spinner shows
    @Override
    public String toString() {
        return Name;
    }
}
