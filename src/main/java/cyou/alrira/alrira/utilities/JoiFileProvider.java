package cyou.alrira.alrira.utilities;

import provider.FileUriHelper;

/**
 * Declares no members, so it behaves exactly as FileUriHelper.
 */
public final class JoiFileProvider extends FileUriHelper {}
