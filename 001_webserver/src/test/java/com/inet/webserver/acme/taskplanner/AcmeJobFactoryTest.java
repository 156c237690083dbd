/*
 * Registers the web server plugin's extensions into a fresh ServerPluginManager and checks the
 * job.acme factory's texts, its availability and the visibility of its help page. register takes
 * the set of loaded plugin ids, so Set.of("taskplanner") acts as if the task planner were
 * installed. The factory is available only with the letsencrypt certificate source and the needed
 * permission. The help page follows the latest registration together with the configured source.
 */
package com.inet.webserver.acme.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.webserver.PluginTestBase;
import com.inet.webserver.WebServerPlugin;

import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class AcmeJobFactoryTest extends PluginTestBase
{
    /**
     * Each call builds a new manager; the second test relies on a later call changing what the
     * earlier help registration shows.
     */
    private static ServerPluginManager register( Set<String> loadedPlugins )
    {
        ServerPluginManager manager = new ServerPluginManager( new Properties(), loadedPlugins );
        new WebServerPlugin().registerExtension( manager );
        return manager;
    }

    @Test
    void factoryTextsAndAvailability() throws Exception
    {
        JobFactory<?> factory = register( Set.of( "taskplanner" ) ).getSingleInstanceByName( JobFactory.class, "job.acme", false );
        // null is accepted as the argument here.
        JobInfo info = factory.getInformation( null );
        assertEquals( "Let's Encrypt certificate renewal", info.displayName() );
        assertNotNull( info.icon() );
        // The summary's first entry repeats the job's description.
        assertEquals( info.description(), factory.getSummary( null ).entries().get( 0 ).value() );

        assertFalse( factory.isAvailable() );
        configure( "listener.ssl.certificateSource", "letsencrypt" );
        assertTrue( factory.isAvailable() );
        // The permissions property leaves the user with only the taskplanner permission, which is
        // not enough for the job.
        System.setProperty( "permissions", "taskplanner" );
        assertFalse( factory.isAvailable() );
    }

    @Test
    void helpPageFollowsTheFactory() throws Exception
    {
        HelpProviderContainer help = new HelpProviderContainer();
        new WebServerPlugin().registerHelp( help );
        HelpProviderImpl taskplanner = help.get( "taskplanner" );
        HelpPage page = new HelpPage( "taskplanner.job.acme" );
        configure( "listener.ssl.certificateSource", "letsencrypt" );
        // Without the task planner among the loaded plugins, the page is hidden even with the
        // letsencrypt source.
        register( Set.of() );
        assertFalse( taskplanner.isVisible( page ) );

        register( Set.of( "taskplanner" ) );
        assertTrue( taskplanner.isVisible( page ) );
        // A source other than letsencrypt hides the page again.
        configure( "listener.ssl.certificateSource", "fix" );
        assertFalse( taskplanner.isVisible( page ) );
        // Other task planner pages stay visible.
        assertTrue( taskplanner.isVisible( new HelpPage( "taskplanner.other" ) ) );
    }
}
