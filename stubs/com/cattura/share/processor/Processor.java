// Working replacement for the maker's processor annotations, read by the host at run time.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations that mark a plug-in's services and event listeners.
 */
public interface Processor {

    /**
     * Service annotations.
     */
    interface Factory {

        /**
         * Marks a method as a service the host may call.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service {

            /**
             * Names a service parameter.
             */
            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            @interface Parameter {

                /**
                 * @return The parameter's name.
                 */
                String name();

            }

        }

    }

    /**
     * Marks a method the host calls for an event, named by {@code event} or by its {@code type}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe {

        /**
         * @return The event's simple class name.
         */
        String event() default "";

        /**
         * @return The event's class.
         */
        Class<?> type() default Void.class;

    }

}
