// Stand-in for the easyfilepickerdialog library, which no registry serves: what the picker shows,
// namely its first folder, the file types it lists and its theme.
package easyfilepickerdialog.kingfisher.com.library.model;

import java.util.Arrays;
import java.util.List;

public class DialogConfig {

    private String initialDirectory;
    private List<SupportFile> supportFiles;
    private int theme;

    public String getInitialDirectory() {
        return initialDirectory;
    }

    public List<SupportFile> getSupportFiles() {
        return supportFiles;
    }

    public int getTheme() {
        return theme;
    }

    public static class Builder {

        private final DialogConfig config = new DialogConfig();

        public Builder initialDirectory(String initialDirectory) {
            config.initialDirectory = initialDirectory;
            return this;
        }

        public Builder supportFiles(SupportFile... supportFiles) {
            config.supportFiles = Arrays.asList(supportFiles);
            return this;
        }

        public Builder setTheme(int theme) {
            config.theme = theme;
            return this;
        }

        public DialogConfig build() {
            return config;
        }
    }
}
