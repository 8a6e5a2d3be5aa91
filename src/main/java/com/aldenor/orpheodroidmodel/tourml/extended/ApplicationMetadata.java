/*
 * Maps ApplicationMetadata: the offered languages, the Home and Menu block groups, and any number
 * of Config elements. Home and Menu share the Blocks type; only the element name tells them apart.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "ApplicationMetadata", strict = false)
public class ApplicationMetadata {

    /**
     * The Language elements appear inline in document order. The list stays empty when none are
     * given.
     */
    @ElementList(inline = true, entry = "Language", required = false)
    private List<Language> languageList = new ArrayList<>();

    /**
     * Unlike the lists, this field has no initial value, so it stays null when the XML has no Home
     * element.
     */
    @Element(name = "Home", required = false)
    private Blocks home;

    @Element(name = "Menu", required = false)
    private Blocks menu;

    /**
     * Config elements sit inline and may repeat, so one application can carry several config sets.
     */
    @ElementList(inline = true, entry = "Config", required = false)
    private List<Config> configList = new ArrayList<>();

    public ApplicationMetadata() {
    }

    public List<Language> getLanguageList() {
        return languageList;
    }

    /** Null when the application has no home screen. */
    public Blocks getHome() {
        return home;
    }

    /** Null when the application has no drawer menu. */
    public Blocks getMenu() {
        return menu;
    }

    public List<Config> getConfigList() {
        return configList;
    }
}
