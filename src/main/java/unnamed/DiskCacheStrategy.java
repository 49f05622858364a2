package unnamed;

/** Class describing disk caching strategies. */
public abstract class DiskCacheStrategy {
  static {
    // Unreferenced instance that keeps the default behaviour.
    new DiskCacheStrategy() {};
  }

  /** Caches retrieved data that did not come from the data disk cache or the memory cache. */
  public static final DiskCacheStrategy DATA =
      new DiskCacheStrategy() {
        @Override
        public boolean isDataCacheable(DataSource dataSource) {
          // LOCAL and REMOTE data are written, but data already served from the data disk cache or
          // the memory cache is not written again.
          return dataSource != DataSource.DATA_DISK_CACHE
              && dataSource != DataSource.MEMORY_CACHE;
        }

        @Override
        public boolean isResourceCacheable(
            boolean isFromAlternateCacheKey,
            DataSource dataSource,
            EncodeStrategy encodeStrategy) {
          // Under DATA, transformed resources are never written.
          return false;
        }

        @Override
        public boolean canDecodeCachedData() {
          return true;
        }

        // Cached resources and the data this strategy writes are both decoded.
        @Override
        public boolean canDecodeCachedResource() {
          return true;
        }
      };

  static {
    // Unreferenced instance that caches resources not taken from the resource disk cache or the
    // memory cache.
    new DiskCacheStrategy() {
      @Override
      public boolean isDataCacheable(DataSource dataSource) {
        return false;
      }

      @Override
      public boolean isResourceCacheable(
          boolean isFromAlternateCacheKey,
          DataSource dataSource,
          EncodeStrategy encodeStrategy) {
        return dataSource != DataSource.RESOURCE_DISK_CACHE
            && dataSource != DataSource.MEMORY_CACHE;
      }

      @Override
      public boolean canDecodeCachedData() {
        return true;
      }

      @Override
      public boolean canDecodeCachedResource() {
        return false;
      }
    };
  }

  /** Disables disk caching. */
  public static final DiskCacheStrategy NONE =
      new DiskCacheStrategy() {
        // Every check returns false, so nothing is read from or written to either disk cache.
        @Override
        public boolean isDataCacheable(DataSource dataSource) {
          return false;
        }

        @Override
        public boolean isResourceCacheable(
            boolean isFromAlternateCacheKey,
            DataSource dataSource,
            EncodeStrategy encodeStrategy) {
          return false;
        }

        @Override
        public boolean canDecodeCachedData() {
          return false;
        }

        @Override
        public boolean canDecodeCachedResource() {
          return false;
        }
      };
  /** Caches remote data and transformed resources from local or alternate-key cached sources. */
  public static final DiskCacheStrategy ALL =
      new DiskCacheStrategy() {
        @Override
        public boolean isDataCacheable(DataSource dataSource) {
          // Only REMOTE data is written, so LOCAL sources are never copied into the data cache.
          return dataSource == DataSource.REMOTE;
        }

        @Override
        public boolean isResourceCacheable(
            boolean isFromAlternateCacheKey,
            DataSource dataSource,
            EncodeStrategy encodeStrategy) {
          // A LOCAL source encoded TRANSFORMED is cached. A DATA_DISK_CACHE source is cached only
          // when it was decoded through the alternate key. Any other encode strategy is never
          // cached.
          return ((isFromAlternateCacheKey && dataSource == DataSource.DATA_DISK_CACHE)
                  || dataSource == DataSource.LOCAL)
              && encodeStrategy == EncodeStrategy.TRANSFORMED;
        }

        @Override
        public boolean canDecodeCachedData() {
          return true;
        }

        @Override
        public boolean canDecodeCachedResource() {
          return true;
        }
      };
  /**
   * Returns {@code true} if data from the given {@link DataSource} should be written to the
   * cache.
   */
  public boolean isDataCacheable(DataSource dataSource) {
    // This is the default for subclasses that do not override it.
    return dataSource == DataSource.REMOTE;
  }
  /**
   * Returns {@code true} if a resource from the given {@link DataSource} encoded with the given
   * {@link EncodeStrategy} can be cached for future use.
   *
   * @param isFromAlternateCacheKey {@code true} if the resource was decoded from the cache using
   *     the alternate cache key.
   * @param dataSource The original source of the resource.
   * @param encodeStrategy The type of encoding that will be used.
   */
  public boolean isResourceCacheable(
      boolean isFromAlternateCacheKey, DataSource dataSource, EncodeStrategy encodeStrategy) {
    // The default ignores isFromAlternateCacheKey and encodeStrategy and skips only resources that
    // came from the resource disk cache or the memory cache.
    return dataSource != DataSource.RESOURCE_DISK_CACHE
        && dataSource != DataSource.MEMORY_CACHE;
  }
  /** Returns {@code true} if this request should attempt to decode cached resource data. */
  public boolean canDecodeCachedResource() {
    return true;
  }
  /** Returns {@code true} if this request should attempt to decode cached original source data. */
  public boolean canDecodeCachedData() {
    return true;
  }
}
