/*
 * Holds one public static final int constant named after a string resource.
 */
package app.dialog;

public final class ResourceIds
{
    public static final int common_google_play_services_unknown_issue = 2131689631;
}
