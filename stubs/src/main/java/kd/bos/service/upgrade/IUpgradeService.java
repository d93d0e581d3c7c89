// Stand-in for the host platform: written from the project's calls.
package kd.bos.service.upgrade;

/** A data upgrade; the host calls it directly. */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
