// Stand-in for the host's option descriptor: an option's name, key and help text.
package org.graalvm.options;

public final class OptionDescriptor {

    private final OptionKey<?> key;
    private final String name;
    private final String help;

    private OptionDescriptor(OptionKey<?> key, String name, String help) {
        this.key = key;
        this.name = name;
        this.help = help;
    }

    public static Builder newBuilder(OptionKey<?> key, String name) {
        return new Builder(key, name);
    }

    public OptionKey<?> getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }

    public static final class Builder {

        private final OptionKey<?> key;
        private final String name;
        private String help = "";

        private Builder(OptionKey<?> key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Only help is settable here; the host builder also sets category, stability and
         * deprecation.
         */
        public Builder help(String text) {
            this.help = text;
            return this;
        }

        public OptionDescriptor build() {
            return new OptionDescriptor(key, name, help);
        }
    }
}
