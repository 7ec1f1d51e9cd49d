/*
 * Plain user record for the discussion macros, holding a login name, a display name and an avatar
 * path; instances sort by login name, and the no-argument constructor yields a placeholder for
 * users that cannot be found.
 */
package fr.lanrotec.confluence.macros.discussion.model;

public class User implements Comparable<User> {

  private String name;
  private String completeName;
  private String profilPicture;

  public User() {
    name = "undefined";
    completeName = "undefined";
    profilPicture = "/images/icons/profilepics/anonymous.png";
  }

  public User(String name, String completeName, String profilPicture) {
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
    return profilPicture;
  }

  public void setProfilPicture(String profilPicture) {
    this.profilPicture = profilPicture;
  }

  /**
   * Points the avatar at the "user-avatar" attachment of the given page, e.g. id 123 gives
   * /download/attachments/123/user-avatar.
   */
  public void perpareProfilePicture(String profilePicturePageId) {
    profilPicture = "/download/attachments/" + profilePicturePageId + "/user-avatar";
  }

  /**
   * Orders by login name with String.compareTo, so the order is case-sensitive and a null name on
   * either side throws.
   */
  @Override
  public int compareTo(User o) {
    return this.getName().compareTo(o.getName());
  }
}
