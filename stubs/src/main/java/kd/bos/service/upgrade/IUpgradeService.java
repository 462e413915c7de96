// Stand-in for the host platform's IUpgradeService: an upgrade step the host runs after the SQL scripts.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
