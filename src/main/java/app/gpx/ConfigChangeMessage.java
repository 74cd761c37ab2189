/*
 * Supplies the debug log text naming a configuration string; ProfileManager.applyConfig passes one
 * to LazyLogger.debug before it starts parsing.
 */
package app.gpx;

final class ConfigChangeMessage extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
		final String config;

		ConfigChangeMessage(String config) {
			super(0);
			this.config = config;
		}

		@Override
		public final String invoke() {
			return "Changing configuration to " + config;
		}
	}
