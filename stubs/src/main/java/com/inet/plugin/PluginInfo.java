/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface PluginInfo
{
    String id();

    String version();

    String group();

    String flags();

    String description() default "";

    String description_de() default "";

    String internal() default "";

    String packages() default "";

    String dependencies() default "";

    String optionalDependencies() default "";

    String icon() default "";
}
