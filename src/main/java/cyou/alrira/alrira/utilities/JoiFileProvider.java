package cyou.alrira.alrira.utilities;

import androidx.core.content.FileProvider;

/**
 * Declares no members, so it behaves exactly as FileProvider.
 */
public final class JoiFileProvider extends FileProvider {}
