package io.trino.plugin.aerospike.session;

import java.util.Objects;
import java.util.Optional;

import static com.google.common.base.MoreObjects.toStringHelper;
import static java.util.Objects.requireNonNull;

/**
 * Cluster credentials of one session. Empty values mean the catalog's configured credentials.
 * Used as a key of the client and index caches, so equal credentials share one client.
 */
public final class AuthDetails
{
    private final Optional<String> user;
    private final Optional<String> password;

    public AuthDetails(Optional<String> user, Optional<String> password)
    {
        this.user = requireNonNull(user, "user is null");
        this.password = requireNonNull(password, "password is null");
    }

    public Optional<String> getUser()
    {
        return user;
    }

    public Optional<String> getPassword()
    {
        return password;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthDetails that)) {
            return false;
        }
        return user.equals(that.user) && password.equals(that.password);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(user, password);
    }

    @Override
    public String toString()
    {
        return toStringHelper(this)
                .add("user", user.orElse(null))
                .toString();
    }
}
