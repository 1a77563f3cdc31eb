/*
 * Callback invoked with the MemberInfo that was selected.
 */
package org.zalreria.nasimekaramat.about_us;

public interface MemberListener {
    public void onMemberSelected(MemberInfo selectedMember);
}
