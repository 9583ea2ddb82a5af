/*
 * Stores hammer bans and per-owner cooldowns in a SQLite file through a Hikari pool that holds at
 * most one connection. init must run first: it creates the data folder, builds the pool, switches
 * the database to WAL and creates both tables and their indexes. Every other method borrows that
 * connection and hands it back through try-with-resources. Cooldowns are upserted and deleted by
 * owner UUID; bans are appended as active rows, read back by banner with an expiry filter, and
 * retired by setting active to 0 instead of being deleted. The write methods and the ban query log
 * SQL errors and carry on, while init and loadCooldowns throw them to the caller.
 */
package fr.brilerio.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import fr.brilerio.BrileRioPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SQLiteStorage implements Storage {
    private final BrileRioPlugin plugin;
    private final String filePath;
    /**
     * Stays null until init runs, so the query methods can only be used after init; close checks
     * for null so it can run either way.
     */
    private HikariDataSource dataSource;

    public SQLiteStorage(BrileRioPlugin plugin, String filePath) {
        this.plugin = plugin;
        this.filePath = filePath;
    }

    @Override
    public void init() throws Exception {
        // filePath is resolved against the plugin data folder and may name subfolders, which is
        // why its parent folder is created next.
        File databaseFile = new File(plugin.getDataFolder(), filePath);
        File parentDirectory = databaseFile.getParentFile();
        // The exists check comes first because mkdirs also returns false for a folder that is
        // already there; a false result on a missing folder means creation failed.
        if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs()) {
            throw new IllegalStateException("Impossible de creer le dossier de donnees : " + parentDirectory);
        }
        HikariConfig config = new HikariConfig();
        config.setPoolName("BrileRio-Hikari");
        config.setJdbcUrl("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        config.setDriverClassName("org.sqlite.JDBC");
        // With a pool size of one, every SQLite access goes through a single connection; a second
        // caller waits up to the 3000 ms connection timeout and then gets an SQLException.
        config.setMaximumPoolSize(1);
        config.setMinimumIdle(0);
        config.setConnectionTimeout(3_000);
        // Hikari tries to open a first connection while it is being built and keeps trying for up
        // to 10000 ms before the constructor throws, which makes init fail.
        config.setInitializationFailTimeout(10_000);
        // Runs on each new pooled connection, so SQLite waits up to 5000 ms for a locked database
        // instead of failing at once.
        config.setConnectionInitSql("PRAGMA busy_timeout=5000");
        config.setConnectionTestQuery("SELECT 1");
        dataSource = new HikariDataSource(config);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The WAL journal mode is stored in the database file itself, so setting it once here
            // also applies to later connections.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            // expires_at of 0 means the ban never expires (see the query in
            // getActiveBansByBanner), and active holds 1 or 0.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS hammer_bans (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        banned_uuid TEXT NOT NULL,
                        banned_name TEXT NOT NULL DEFAULT '',
                        banner_uuid TEXT NOT NULL,
                        banner_name TEXT NOT NULL DEFAULT '',
                        ban_time INTEGER NOT NULL,
                        expires_at INTEGER NOT NULL DEFAULT 0,
                        active INTEGER NOT NULL DEFAULT 1
                    )""");
            // owner_uuid is the primary key, which allows only one row per owner; the ON CONFLICT
            // clause in setCooldown depends on this.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS hammer_cooldowns (
                        owner_uuid TEXT PRIMARY KEY,
                        expires_at INTEGER NOT NULL
                    )""");
            // This index matches the banner_uuid and active filter used by getActiveBansByBanner.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_hammer_bans_banner ON hammer_bans (banner_uuid, active)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_hammer_bans_banned ON hammer_bans (banned_uuid, active)");
        }
    }

    @Override
    public Map<UUID, Long> loadCooldowns() throws Exception {
        Map<UUID, Long> cooldowns = new HashMap<>();
        String sql = "SELECT owner_uuid, expires_at FROM hammer_cooldowns";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // A malformed UUID string in a row makes UUID.fromString throw
                // IllegalArgumentException, which escapes this method. Expired cooldowns are
                // returned too, since nothing is filtered here.
                cooldowns.put(UUID.fromString(result.getString(1)), result.getLong(2));
            }
        }
        return cooldowns;
    }

    @Override
    public void setCooldown(UUID ownerUuid, long expiresAt) {
        // Inserts a row for a new owner, or replaces expires_at for an owner who already has one,
        // so the last call wins.
        String sql = """
                INSERT INTO hammer_cooldowns (owner_uuid, expires_at) VALUES (?, ?)
                ON CONFLICT(owner_uuid) DO UPDATE SET expires_at = excluded.expires_at
                """;
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ownerUuid.toString());
            statement.setLong(2, expiresAt);
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().severe("Erreur SQL setCooldown : " + exception.getMessage());
        }
    }

    @Override
    public void clearCooldown(UUID ownerUuid) {
        String sql = "DELETE FROM hammer_cooldowns WHERE owner_uuid = ?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ownerUuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().severe("Erreur SQL clearCooldown : " + exception.getMessage());
        }
    }

    @Override
    public void insertBan(BanRecord record) {
        // active is fixed at 1 and the record's id is not used; SQLite assigns the id through
        // AUTOINCREMENT.
        String sql = """
                INSERT INTO hammer_bans
                    (banned_uuid, banned_name, banner_uuid, banner_name, ban_time, expires_at, active)
                VALUES (?, ?, ?, ?, ?, ?, 1)
                """;
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, record.bannedUuid().toString());
            // A null name is written as an empty string to satisfy the NOT NULL column.
            statement.setString(2, record.bannedName() == null ? "" : record.bannedName());
            statement.setString(3, record.bannerUuid().toString());
            statement.setString(4, record.bannerName() == null ? "" : record.bannerName());
            statement.setLong(5, record.banTime());
            statement.setLong(6, record.expiresAt());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().severe("Erreur SQL insertBan : " + exception.getMessage());
        }
    }

    @Override
    public List<BanRecord> getActiveBansByBanner(UUID bannerUuid) {
        List<BanRecord> results = new ArrayList<>();
        // A ban is listed only if active is 1 and it is permanent (expires_at 0) or ends after
        // now. For example, with now at 2000, a row with expires_at 1000 is skipped even though it
        // is still active. Results are newest first.
        String sql = """
                SELECT id, banned_uuid, banned_name, banner_uuid, banner_name, ban_time, expires_at
                FROM hammer_bans
                WHERE banner_uuid = ? AND active = 1 AND (expires_at = 0 OR expires_at > ?)
                ORDER BY ban_time DESC
                """;
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, bannerUuid.toString());
            // expires_at is compared with System.currentTimeMillis, so it has to be stored in
            // epoch milliseconds.
            statement.setLong(2, System.currentTimeMillis());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // The arguments follow the SELECT column order: id, banned uuid and name,
                    // banner uuid and name, ban time, expiry.
                    results.add(new BanRecord(
                            result.getLong(1),
                            UUID.fromString(result.getString(2)),
                            result.getString(3),
                            UUID.fromString(result.getString(4)),
                            result.getString(5),
                            result.getLong(6),
                            result.getLong(7)
                    ));
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().severe("Erreur SQL getActiveBansByBanner : " + exception.getMessage());
        }
        // After an SQL error this returns whatever rows were read before the failure, possibly
        // none.
        return results;
    }

    @Override
    public void markInactive(List<Long> recordIds) {
        // With no ids there is nothing to update, and this also avoids building an empty IN list.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        // Adds one placeholder per id, so three ids give "?,?,?". The loop then binds them
        // starting at index 1; duplicate ids do no harm.
        String placeholders = String.join(",", Collections.nCopies(recordIds.size(), "?"));
        String sql = "UPDATE hammer_bans SET active = 0 WHERE id IN (" + placeholders + ")";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < recordIds.size(); index++) {
                statement.setLong(index + 1, recordIds.get(index));
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().severe("Erreur SQL markInactive : " + exception.getMessage());
        }
    }

    @Override
    public void close() {
        // Safe to call twice or before init, because a closed or missing pool is skipped.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
