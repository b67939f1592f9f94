/*
 * One profile in a search or list result, in the form ResultProfileAdapter shows it.
 */
package com.obvevo.netherlandsdatingsite;

public class ResultProfile {
    public String Username;
    public String Bio;
    public String BirthDate;
    public String Photo;
    public String Place;
}
