/*
 * Plain mutable holder for one team member's details, with public fields and an empty constructor.
 */
package org.zalreria.nasimekaramat.about_us;

public class MemberInfo {

    public int id;
    public String fName;
    public String lName;
    public String avatar;
    public String specialty;
    public String about;
    public String linkedIn;
    public String webLink;
    public String mail;

    public MemberInfo() {
    }
}
