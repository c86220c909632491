package com.lordetia.intouch.objects;

// Column names used for badge data.
interface BadgeColumns {

    /**
     * Interface fields are implicitly public static final constants.
     */
    String PACKAGE = "package";

    String CLASS = "class";

    String BADGE_COUNT = "badgecount";

    String ICON = "icon";

}
