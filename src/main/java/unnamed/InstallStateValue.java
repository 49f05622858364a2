/*
 * An immutable InstallState that stores the five install values given at construction and returns
 * them from the accessors. Equality compares against any InstallState through its accessors, so an
 * instance can equal another implementation that holds the same values. Hashing combines the same
 * five values.
 */
package unnamed;

import com.google.android.play.core.install.InstallState;

/** A {@link InstallState} value type. */
public final class InstallStateValue extends InstallState {

  public final int installStatus;
  public final long bytesDownloaded;
  public final long totalBytesToDownload;
  public final int installErrorCode;
  public final String packageName;

  public InstallStateValue(
      int installStatus,
      long bytesDownloaded,
      long totalBytesToDownload,
      int installErrorCode,
      String packageName) {
    this.installStatus = installStatus;
    this.bytesDownloaded = bytesDownloaded;
    this.totalBytesToDownload = totalBytesToDownload;
    this.installErrorCode = installErrorCode;
    // packageName is the only value checked, because equals and hashCode call methods on it. If
    // NullErrors.fail returns, throw null still raises a NullPointerException.
    if (packageName == null) {
      NullErrors.fail("Null packageName");
      throw null;
    }
    this.packageName = packageName;
  }

  @Override
  public final long bytesDownloaded() {
    return bytesDownloaded;
  }

  @Override
  public final int installErrorCode() {
    return installErrorCode;
  }

  @Override
  public final int installStatus() {
    return installStatus;
  }

  @Override
  public final String packageName() {
    return packageName;
  }

  @Override
  public final long totalBytesToDownload() {
    return totalBytesToDownload;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparison uses the accessors of that, not its fields, so any InstallState subtype with
    // matching values compares equal.
    if (o instanceof InstallState) {
      InstallState that = (InstallState) o;
      return this.installStatus == that.installStatus()
          && this.bytesDownloaded == that.bytesDownloaded()
          && this.totalBytesToDownload == that.totalBytesToDownload()
          && this.installErrorCode == that.installErrorCode()
          && this.packageName.equals(that.packageName());
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next value. Compound assignment narrows
    // the long terms to int.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= installStatus;
    h$ *= 1000003;
    // The high 32 bits are folded into the low 32 bits. For 0x1_0000_0002, shifting gives 1, the
    // XOR gives 0x1_0000_0003, and the int that is kept is 3.
    h$ ^= (bytesDownloaded >>> 32) ^ bytesDownloaded;
    h$ *= 1000003;
    h$ ^= (totalBytesToDownload >>> 32) ^ totalBytesToDownload;
    h$ *= 1000003;
    h$ ^= installErrorCode;
    h$ *= 1000003;
    h$ ^= packageName.hashCode();
    return h$;
  }

  @Override
  public final String toString() {
    return "InstallState{"
        + "installStatus="
        + installStatus
        + ", "
        + "bytesDownloaded="
        + bytesDownloaded
        + ", "
        + "totalBytesToDownload="
        + totalBytesToDownload
        + ", "
        + "installErrorCode="
        + installErrorCode
        + ", "
        + "packageName="
        + packageName
        + "}";
  }
}
