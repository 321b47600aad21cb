// Stand-in for com.firebase.jobdispatcher.Job (Firebase JobDispatcher), which no registry serves:
// a job built by FirebaseJobDispatcher.newJobBuilder(). Constraints and lifetime are accepted but
// not enforced.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job implements JobParameters {
	final Class<? extends JobService> service;
	final String tag;
	final Trigger trigger;
	final boolean replaceCurrent;
	final boolean recurring;
	private final Bundle extras;

	private Job(Builder b) {
		service = b.service;
		tag = b.tag;
		trigger = b.trigger;
		replaceCurrent = b.replaceCurrent;
		recurring = b.recurring;
		extras = b.extras;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public Bundle getExtras() {
		return extras;
	}

	public static class Builder {
		private Class<? extends JobService> service;
		private String tag;
		private Trigger trigger = Trigger.executionWindow(0, 30);
		private boolean replaceCurrent;
		private boolean recurring;
		private Bundle extras = new Bundle();

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setConstraints(int... constraints) {
			return this;
		}

		public Builder setTrigger(Trigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setLifetime(int lifetime) {
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			this.replaceCurrent = replaceCurrent;
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public Job build() {
			if (service == null || tag == null) {
				throw new IllegalStateException("a job needs a service and a tag");
			}
			return new Job(this);
		}
	}
}
