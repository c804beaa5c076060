package data;

/**
 * Common parent of the data sources that load for a presenter.
 */
public abstract class BaseDataSource {
}
