/*
 * Reads the avayaaes.skill.extension property once at construction as a JSON array of
 * AvayaSkillInfo and records whether it is usable. The config is valid only when the list is
 * non-empty and every entry has a non-empty name, extension and group number. Any parse failure
 * leaves an empty list marked invalid.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evbenex.tcc.MainVerticle;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkillConfigManager {

    private static final Logger logger = LoggerFactory.getLogger(SkillConfigManager.class);

    private List<AvayaSkillInfo> skillExtensions;

    private boolean skillConfigValid;

    private final Properties config;

    public SkillConfigManager(Properties config) {
        this.config = config;
        initSkillExtensions();
    }

    private void initSkillExtensions() {
        Gson jsonParser = new Gson();
        try {
            // A missing property makes getProperty return null and trim throw; the catch below
            // turns that into an empty, invalid config.
            skillExtensions = jsonParser.fromJson(config.getProperty("avayaaes.skill.extension").trim(),
                    new TypeToken<ArrayList<AvayaSkillInfo>>() {
                    }.getType());
            // Literal JSON null parses to a null list, which validation rejects;
            // getSkillExtensions then returns null.
            skillConfigValid = validateSkillExtensions();
        } catch (Exception exception) {
            logger.warn("Skill parsing failed, avayaaes.skill.extension config is invalid! Not using skills.",
                    exception);
            skillExtensions = new ArrayList<>();
            skillConfigValid = false;
        }
    }

    private boolean validateSkillExtensions() {
        if (skillExtensions == null || skillExtensions.isEmpty()) {
            return false;
        }

        // A single bad entry, such as one with an empty groupnumber, makes the whole config
        // invalid.
        return skillExtensions.stream()
                .allMatch(this::isSkillExtensionValid);
    }

    private boolean isSkillExtensionValid(AvayaSkillInfo avayaSkillInfo) {
        if (avayaSkillInfo == null) {
            return false;
        }

        String name = avayaSkillInfo.getName();
        String extension = avayaSkillInfo.getExtension();
        String groupNumber = avayaSkillInfo.getGroupnumber();

        return StringUtils.isNotEmpty(name) &&
                StringUtils.isNotEmpty(extension) &&
                StringUtils.isNotEmpty(groupNumber);
    }

    public boolean isSkillConfigValid() {
        return skillConfigValid;
    }

    public boolean shouldValidateSkill() {
        // Verification needs both a valid config and the app flag, which defaults to false.
        return isSkillConfigValid() && MainVerticle.appConfig.getBoolean("avayaaes.agent.skill.verification", false);
    }

    public List<AvayaSkillInfo> getSkillExtensions() {
        return skillExtensions;
    }
}
