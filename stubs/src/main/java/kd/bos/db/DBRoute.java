// Stand-in for the host platform's DBRoute: names a database; the stand-in has one store for all.
package kd.bos.db;

public class DBRoute {
}
