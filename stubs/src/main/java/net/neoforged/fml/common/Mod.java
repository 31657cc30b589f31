// Stand-in for the host's net.neoforged.fml.common.Mod: marks a mod entry class; the launcher reads it at run time.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The sides this entry class is constructed on. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
