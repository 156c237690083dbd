/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.result;

public enum ResultFlavor
{
    NONE
}
