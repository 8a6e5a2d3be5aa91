/*
 * Maps a Language element from three optional attributes. The two setters let code change the code
 * and display name after parsing.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A language the application offers: ISO code, display name and an optional flag image URI.
 */
@Root(name = "Language", strict = false)
public class Language {

    @Attribute(name = "lang", required = false)
    private String lang;

    @Attribute(name = "value", required = false)
    private String value;

    @Attribute(name = "uri", required = false)
    private String uri;

    public Language() {
    }

    public String getLang() {
        return lang;
    }

    /**
     * Changes the code that toString returns.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return lang;
    }
}
