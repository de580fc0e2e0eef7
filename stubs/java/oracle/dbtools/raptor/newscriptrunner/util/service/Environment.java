// Stand-in for the host tool's command environment: no member is called.
package oracle.dbtools.raptor.newscriptrunner.util.service;

public class Environment {
}
