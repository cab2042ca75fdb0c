package oracle.dbtools.extension.rcv.models;

/**
 * A connection for RMAN: bequeath ("/") or through a descriptor ("/@descriptor"), optionally
 * with a privilege (" as sysbackup").
 */
public class ConnectString {
    private final String descriptor;

    private final String privilege;

    private ConnectString(Builder builder) {
        this.descriptor = builder.descriptor;
        this.privilege = builder.privilege;
    }

    /** Null for a bequeath connection. */
    public String toDescriptorString() {
        return descriptor;
    }

    /** The form RMAN takes, e.g. "/@(DESCRIPTION=...) as sysbackup". */
    @Override
    public String toString() {
        return "/" + (descriptor == null ? "" : "@" + descriptor) + (privilege == null ? "" : " as " + privilege);
    }

    public static class Builder {
        private final String descriptor;

        private String privilege;

        /** A bequeath connection. */
        public Builder() {
            this(null);
        }

        public Builder(String descriptor) {
            this.descriptor = descriptor;
        }

        public Builder privilege(String privilege) {
            this.privilege = privilege;
            return this;
        }

        public ConnectString build() {
            return new ConnectString(this);
        }
    }
}
