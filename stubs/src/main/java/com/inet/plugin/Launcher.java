/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin;

import com.inet.http.PluginServlet;
import com.inet.taskplanner.server.api.job.TaskPlanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the plugins the way the host does: java com.inet.plugin.Launcher PLUGIN_CLASS... with the start properties
 * as -D options. With -DrunJob=NAME the task planner's job of that extension name runs once after the start.
 */
public class Launcher
{
    public static void main( String[] args ) throws Exception
    {
        start( System.getProperties(), args );
        System.out.println( "Started on " + System.getProperty( "UrlString" ) );
        String job = System.getProperty( "runJob" );
        if( job != null )
        {
            TaskPlanner.run( job );
            System.out.println( "Job " + job + " done" );
        }
        Thread.currentThread().join();
    }

    /**
     * Loads the plugin classes, registers the host's own extensions, then calls registerExtension, registerHelp and
     * init on each plugin.
     * @param startProperties the start properties
     * @param pluginClasses the class names of the plugins
     * @return the plugins
     * @throws ReflectiveOperationException if a plugin can't be created
     */
    public static List<ServerPlugin> start( Properties startProperties, String... pluginClasses ) throws ReflectiveOperationException
    {
        List<ServerPlugin> plugins = new ArrayList<>();
        Set<String> ids = new HashSet<>( List.of( "taskplanner" ) );
        for( String name : pluginClasses )
        {
            Class<?> type = Class.forName( name );
            ids.add( type.getAnnotation( PluginInfo.class ).id() );
            plugins.add( (ServerPlugin)type.getConstructor().newInstance() );
        }
        ServerPluginManager manager = new ServerPluginManager( startProperties, ids );
        manager.register( ApplicationDescription.class, new ApplicationDescription() );
        manager.register( PluginServlet.class, new HomePage() );
        plugins.forEach( plugin -> plugin.registerExtension( manager ) );
        HelpProviderContainer help = new HelpProviderContainer();
        plugins.forEach( plugin -> plugin.registerHelp( help ) );
        plugins.forEach( plugin -> plugin.init( manager ) );
        return plugins;
    }

    /** The host's own page at the root. */
    private static class HomePage extends HttpServlet implements PluginServlet
    {
        @Override
        public String getPathSpec()
        {
            return "/";
        }

        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            resp.setContentType( "text/plain" );
            resp.getWriter().println( "Server is running" );
        }
    }
}
