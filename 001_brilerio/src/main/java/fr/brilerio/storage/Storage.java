package fr.brilerio.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface de persistance des bannissements et des cooldowns.
 */
public interface Storage extends AutoCloseable {

    /**
     * Must be called before any other method: it opens the storage and creates the schema.
     */
    void init() throws Exception;

    /** Charge tous les cooldowns restants (uuid -> timestamp d'expiration). */
    Map<UUID, Long> loadCooldowns() throws Exception;

    void setCooldown(UUID owner, long expiresAtEpochMillis);

    void clearCooldown(UUID owner);

    void insertBan(BanRecord record);

    /** Bannissements encore actifs infliges par un joueur. */
    List<BanRecord> getActiveBansByBanner(UUID bannerUuid);

    /**
     * Takes ids from BanRecord.id(). A null or empty list does nothing.
     */
    void markInactive(List<Long> ids);

    @Override
    void close() throws Exception;
}
