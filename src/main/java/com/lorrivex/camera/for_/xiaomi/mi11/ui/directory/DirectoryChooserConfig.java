package com.lorrivex.camera.for_.xiaomi.mi11.ui.directory;

import java.io.Serializable;

/** How {@link DirectoryChooserFragment} behaves; made with {@link #builder()}. */
public final class DirectoryChooserConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String newDirectoryName;
    private final boolean allowReadOnlyDirectory;
    private final boolean allowNewDirectoryNameModification;

    private DirectoryChooserConfig(Builder builder) {
        this.newDirectoryName = builder.newDirectoryName;
        this.allowReadOnlyDirectory = builder.allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = builder.allowNewDirectoryNameModification;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The name offered for a new folder; empty when no folder is to be made. */
    String getNewDirectoryName() {
        return newDirectoryName;
    }

    /** Whether a folder the app cannot write to may be chosen. */
    boolean isAllowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    /** Whether the user may change the offered new folder name. */
    boolean isAllowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }

    public static final class Builder {
        private String newDirectoryName = "";
        private boolean allowReadOnlyDirectory;
        private boolean allowNewDirectoryNameModification;

        private Builder() {
        }

        public Builder newDirectoryName(String name) {
            this.newDirectoryName = name == null ? "" : name;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            this.allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            this.allowNewDirectoryNameModification = allow;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }
    }
}
