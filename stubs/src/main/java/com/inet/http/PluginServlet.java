/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.http;

import javax.servlet.Servlet;

/** A servlet that a plugin registers; the web server serves it at its path spec. */
public interface PluginServlet extends Servlet
{
    String getPathSpec();
}
