package com.valdelia.android.view.custom;

/**
 * What a token (and a suggestion of KTTokenAutoCompleteView) stands for: the name shown on the
 * token and in the suggestion list, a description shown under it, and the object itself (a
 * Vehicle, a User, or the typed text).
 */
public class KTTokenHolder {

    public String name;
    public String description;
    public Object object;

    public KTTokenHolder(String name, String description, Object object) {
        this.name = name;
        this.description = description;
        this.object = object;
    }

    /**
     * Two holders of the same object are the same token, so a token added from an object hides
     * the suggestion made for that object when duplicates are not allowed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KTTokenHolder)) {
            return false;
        }
        KTTokenHolder other = (KTTokenHolder) o;
        return object == null ? other.object == null : object.equals(other.object);
    }

    @Override
    public int hashCode() {
        return object == null ? 0 : object.hashCode();
    }

    /**
     * The name: the text a picked suggestion leaves in the field.
     */
    @Override
    public String toString() {
        return name;
    }
}
