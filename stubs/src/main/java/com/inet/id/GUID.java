/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.id;

/** The id of a user. */
public class GUID
{
}
