/*
 * Registers the "agcp" extension and, for each Android application variant, reads
 * agconnect-services.json from the project directory and adds its values as generated resources,
 * encrypting them first when enableEncrypt is set. It also adds two tasks per variant,
 * upload<Variant>Mapping and upload<Variant>Symbol. Both tasks share the map of mapping values
 * parsed while the variant is configured. Both go through upload, which gets one client token and
 * then sends each file through UploadBackend. apply installs the log recorder before any variant
 * is handled, so warnings from addVariant reach the Gradle log.
 */
package com.huawei.agconnect.agcp;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ClassField;
import com.huawei.agconnect.crash.symbol.lib.https.UploadResponse;
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * AGCP plugin: config values as string resources of each variant, and its upload tasks
 *
 */
public class AgcpPlugin implements Plugin<Project> {
    private static final String CONFIG_FILE = "agconnect-services.json";

    /**
     * enableEncrypt and encryptComponent are read while each variant is configured; symbolDir is
     * read only when a symbol task runs.
     */
    public static class AgcpExtension {
        public boolean enableEncrypt = false;
        public String encryptComponent = "";
        public File symbolDir;
    }

    @Override
    public void apply(Project project) {
        AGCLogger.setRecorder(new AgcpRecorder(project.getLogger()));
        AgcpExtension agcp = project.getExtensions().create("agcp", AgcpExtension.class);
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        // all runs the action for variants already present and for each one added later.
        android.getApplicationVariants().all(variant -> addVariant(project, agcp, variant));
    }

    private static void addVariant(Project project, AgcpExtension agcp, ApplicationVariant variant) {
        File config = project.file(CONFIG_FILE);
        // A missing config file only warns, and that variant then gets no resources and no upload
        // tasks.
        if (!config.isFile()) {
            AGCLogger.warn(config + " not found");
            return;
        }
        ConfigParser parser = new ConfigParser();
        try {
            // The variant's application id lets the parser take values from a package entry that
            // matches it.
            parser.parse(config, variant.getApplicationId());
            Map<String, ClassField> values = parser.getValues();
            if (agcp.enableEncrypt) {
                // The returned map replaces the plain one; per SecurityConfigTest, it also holds
                // four extra key entries.
                values = SecurityConfig.encrypt(values, agcp.encryptComponent);
            }
            for (ClassField field : values.values()) {
                variant.resValue(field.getType(), field.getName(), field.getValue());
            }
        } catch (IOException | GeneralSecurityException e) {
            // A parse or crypto failure fails the build, unlike the upload tasks, which only log.
            throw new GradleException("parse " + config + " failed", e);
        }
        // Captured here and used by both task actions when they later run.
        Map<String, String> mappingValues = parser.getMappingValues();
        // Capitalises only the first letter: variant "freeDebug" gives tasks
        // "uploadFreeDebugMapping" and "uploadFreeDebugSymbol".
        String name = variant.getName().substring(0, 1).toUpperCase() + variant.getName().substring(1);
        project.getTasks().create("upload" + name + "Mapping").doLast(task -> {
            // The mapping file is looked up when the task runs, so it only has to exist by then; a
            // missing one is logged and the build goes on.
            File file = variant.getMappingFile();
            if (file == null || !file.isFile()) {
                AGCLogger.error("no mapping file " + file);
                return;
            }
            upload(mappingValues, variant.getVersionName(), Collections.singleton(file), true);
        });
        project.getTasks().create("upload" + name + "Symbol").doLast(task -> {
            // Every file under symbolDir, at any depth, is sent; an unset dir or an empty tree is
            // logged and nothing is sent.
            Set<File> files = agcp.symbolDir == null
                    ? Collections.emptySet() : project.fileTree(agcp.symbolDir).getFiles();
            if (files.isEmpty()) {
                AGCLogger.error("no symbol files under agcp.symbolDir " + agcp.symbolDir);
                return;
            }
            upload(mappingValues, variant.getVersionName(), files, false);
        });
    }

    /**
     * mapping selects uploadMapping when true and uploadSymbol when false. No token means no file
     * is sent; each failed file is logged and the loop goes on to the next.
     */
    private static void upload(Map<String, String> values, String version, Set<File> files, boolean mapping) {
        String token = UploadBackend.getClientToken(values);
        if (token == null) {
            AGCLogger.error("no client token");
            return;
        }
        for (File file : files) {
            UploadResponse response = mapping
                    ? UploadBackend.uploadMapping(values, version, token, file)
                    : UploadBackend.uploadSymbol(values, version, token, file);
            // Only a non-null response with code 0 counts as success; a null response is logged
            // without a code.
            if (response != null && response.getCode() == 0) {
                AGCLogger.info("upload " + file + " success");
            } else {
                AGCLogger.error("upload " + file + " failed"
                        + (response == null ? "" : ": " + response.getCode() + " " + response.getMessage()));
            }
        }
    }
}
