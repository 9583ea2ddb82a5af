package fr.brilerio.storage;

import java.util.UUID;

/** Ligne d'historique des bannissements hammer. */
public record BanRecord(
        long id,
        UUID bannedUuid,
        String bannedName,
        UUID bannerUuid,
        String bannerName,
        long banTime,
        long expiresAt
) {}
