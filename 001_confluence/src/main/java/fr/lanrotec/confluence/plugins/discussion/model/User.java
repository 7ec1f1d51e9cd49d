/*
 * Describes a user by login name, display name and avatar path, and orders users by login name so
 * that collections of them can be sorted.
 */
package fr.lanrotec.confluence.plugins.discussion.model;

public class User implements Comparable<User>{
	private String name;
	private String completeName;
	private String profilPicture;
	
	/**
	 * Gives a user with placeholder names and the anonymous avatar, used when no real user data is
	 * available.
	 */
	public User(){
		this.name = "undefined";
		this.completeName = "undefined";
		this.profilPicture = "/images/icons/profilepics/anonymous.png";
	}
	
	public User(String name, String completeName, String profilPicture){
		this.name = name;
		this.completeName = completeName;
		this.profilPicture = profilPicture;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCompleteName() {
		return completeName;
	}
	public void setCompleteName(String completeName) {
		this.completeName = completeName;
	}

	public String getProfilPicture() {
		// A null picture path falls back to the default avatar, so callers always get a path back.
		return this.profilPicture != null ? this.profilPicture : "/images/icons/profilepics/default.svg";
	}

	public void setProfilPicture(String profilPicture) {
		this.profilPicture = profilPicture;
	}
	
	/**
	 * A non-null page id becomes an attachment download path ending in "user-avatar"; a null id
	 * resets to the default avatar.
	 */
	public void prepareProfilePicture(String profilePicturePageId){
		if(profilePicturePageId != null)
			this.profilPicture = "/download/attachments/"+profilePicturePageId+"/user-avatar";
		else
			this.profilPicture = "/images/icons/profilepics/default.svg";
	}

	@Override
	public int compareTo(User o) {
		// Plain String ordering on login names, which is case-sensitive; both names must be
		// non-null, or compareTo throws NullPointerException.
		return getName().compareTo(o.getName());
	}

}
