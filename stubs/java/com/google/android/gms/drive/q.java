// Small working stand-in for the Google Drive API (not served), under the names the code uses:
// a folder is files/drive/<its resource id>/ in the app's own storage, and an upload writes there.
package com.google.android.gms.drive;

/** The metadata a new file gets: q.a sets its title (d) and type (c), then builds (b). */
public final class q {
    final String title;
    final String mimeType;

    q(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public static final class a {
        private String title;
        private String mimeType;

        public a d(String title) {
            this.title = title;
            return this;
        }

        public a c(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public q b() {
            return new q(title, mimeType);
        }
    }
}
