// Stand-in for Firebase Dynamic Links (not served): no short link can be built.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class DynamicLink {
	private DynamicLink() {
	}

	public static final class Builder {
		Builder() {
		}

		public Builder setLink(Uri link) {
			return this;
		}

		public Builder setDomainUriPrefix(String domainUriPrefix) {
			return this;
		}

		public Builder setAndroidParameters(AndroidParameters parameters) {
			return this;
		}

		/**
		 * Returns a task already failed with IOException, while the real builder asks the service
		 * for a short link.
		 */
		public Task<ShortDynamicLink> buildShortDynamicLink() {
			return Tasks.forException(new IOException("Dynamic Links service not available"));
		}
	}

	public static final class AndroidParameters {
		private AndroidParameters() {
		}

		public static final class Builder {
			public Builder(String packageName) {
			}

			public Builder setMinimumVersion(int minimumVersion) {
				return this;
			}

			public AndroidParameters build() {
				return new AndroidParameters();
			}
		}
	}
}
