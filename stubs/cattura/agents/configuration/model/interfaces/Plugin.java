// Plain stand-in for the host agent's plug-in interface and its injection annotations.
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A plug-in the host loads; the host fills its annotated fields and calls its load method.
 */
public interface Plugin {

    /**
     * Marks the fields the host fills.
     */
    interface Inject {

        /**
         * The plug-in's {@code PluginInfo.Configuration}.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Info {
        }

        /**
         * The host's PureMVC facade.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Facade {
        }

        /**
         * The plug-in's settings.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Settings {
        }

    }

    /**
     * Marks the methods the host calls on plug-in events.
     */
    interface On {

        /**
         * Called once the fields are filled.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Load {
        }

    }

}
