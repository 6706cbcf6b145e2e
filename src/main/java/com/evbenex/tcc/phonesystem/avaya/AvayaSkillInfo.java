/*
 * Gson-filled description of one skill and its hunt group.
 */
package com.evbenex.tcc.phonesystem.avaya;

/**
 * One entry of the avayaaes.skill.extension setting, read by Gson: the skill's name, the extension
 * of its ACD split (hunt group) and the hunt group number.
 */
public class AvayaSkillInfo {

    /**
     * There are no setters: Gson fills these fields by reflection, and a key missing from the JSON
     * leaves its field null.
     */
    private String name;
    private String extension;
    private String groupnumber;

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public String getGroupnumber() {
        return groupnumber;
    }

    @Override
    public String toString() {
        return "AvayaSkillInfo{name=" + name + ", extension=" + extension + ", groupnumber=" + groupnumber + "}";
    }
}
