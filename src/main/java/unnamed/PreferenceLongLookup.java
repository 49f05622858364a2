package unnamed;

/**
 * Reads the long value stored under the given key in the Preference table. Returns null when
 * there is no such row or the stored value is null.
 */
public final class PreferenceLongLookup implements Transform {
    public final String key;

    public PreferenceLongLookup(String key) {
        this.key = key;
    }

    @Override // unnamed.Transform
    public final Object invoke(Object connection) {
        DatabaseConnection db = (DatabaseConnection) connection;
        SqlStatement statement = db.prepare("SELECT long_value FROM Preference where `key`=?");
        try {
            statement.bindText(1, key);
            // step() returning false means no row matched; isNull(0) is checked before getLong(0)
            // so a stored NULL gives null rather than a number.
            return statement.step() && !statement.isNull(0) ? Long.valueOf(statement.getLong(0)) : null;
        } finally {
            // Runs on every path, including when bind or step throws.
            statement.close();
        }
    }
}
