/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.annotations;

/** Marks an API that is for the host's own use. */
public @interface InternalApi
{
}
