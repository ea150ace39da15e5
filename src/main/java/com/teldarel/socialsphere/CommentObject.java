/*
 * Represents one entry in a comment list: either a text comment built from explicit fields or a
 * voice attachment built from a TileAttachment, told apart by type. dateComparator orders entries
 * by creation date, while getName and getFormattedCreatedAt produce display strings.
 */
package com.teldarel.socialsphere;

import android.util.Log;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class CommentObject {
    public String userId;
    public String userFirstName;
    public String userLastName;
    public String email;
    public String text;
    public Date createdAt;
    public String localAttachmentFilename;
    public String remoteAttachmentFileName;
    public CommentObjectType type;

    /**
     * Orders entries oldest first, so an entry without a date sorts before every entry dated after
     * 1970.
     */
    public static Comparator<CommentObject> dateComparator = new Comparator<CommentObject>() {

        @Override
        public int compare(CommentObject lhs, CommentObject rhs) {
            // missing dates sort as the epoch
            Date lhsDate = lhs.createdAt;
            Date rhsDate = rhs.createdAt;
            if (lhsDate == null) {
                lhsDate = new Date(0);
            }
            if (rhsDate == null) {
                rhsDate = new Date(0);
            }
            return lhsDate.compareTo(rhsDate);
        }
    };

    /**
     * Text comments always get type COMMENT, and their attachment filenames stay null.
     */
    public CommentObject(String _userId, String _userFirstName, String _userLastName, String _text, Date _createdAt, String _email) {
        userId = _userId;
        userFirstName = _userFirstName;
        userLastName = _userLastName;
        text = _text;
        createdAt = _createdAt;
        email = _email;
        type = CommentObjectType.COMMENT;
    }

    /**
     * Splits the person name on whitespace. The first token becomes the first name and everything
     * after the first space becomes the last name, so "First Middle Last" gives "First" and
     * "Middle Last"; a single word gives a last name of one space. A blank name leaves both names
     * null and uses the text without a user. AppSingleton must already exist, because the text
     * comes from its context's resources.
     */
    public CommentObject(TileAttachment tileAttachment) {
        String personName = tileAttachment.getPersonName();
        if (StringUtils.isNotBlank(personName)) {
            String[] nameParts = StringUtils.split(personName);
            userFirstName = nameParts[0];
            if (nameParts.length > 1) {
                userLastName = personName.substring(personName.indexOf(' ') + 1);
            } else {
                userLastName = " ";
            }
            text = AppSingleton.getSingleton().getAppContext().getResources().getString(R.string.voice_attachment_comment);
        } else {
            text = AppSingleton.getSingleton().getAppContext().getResources().getString(R.string.voice_attachment_comment_without_user);
        }
        createdAt = tileAttachment.getCreatedAt();
        localAttachmentFilename = tileAttachment.getLocalFilename();
        remoteAttachmentFileName = tileAttachment.getRemoteFilename();
        userId = tileAttachment.getUserId();
        type = CommentObjectType.VOICE_ATTACHMENT;
    }

    /**
     * Returns null only when both names are null. Otherwise each part is trimmed to empty, so a
     * last name of " " yields "First " with a trailing space.
     */
    public String getName() {
        if (userFirstName == null && userLastName == null) {
            return null;
        }
        return String.format("%s %s", StringUtils.trimToEmpty(userFirstName), StringUtils.trimToEmpty(userLastName));
    }

    public String getComment() {
        return text;
    }

    /**
     * Picks the largest nonzero whole unit between createdAt and now: 3 h 20 min ago gives "3h",
     * and 45 s ago gives "45s". Returns null for a null date or when under one second has passed;
     * a future date gives a negative value such as "-2h".
     */
    public String getFormattedCreatedAt() {
        String shortDiff = null;
        if (createdAt == null) {
            Log.d("msg", "CreatedAt is null");
        } else {
            DateTime dateTimeCreatedAt = new DateTime(createdAt);
            DateTime dateTimeNow = new DateTime(Calendar.getInstance());
            Days days = Days.daysBetween(dateTimeCreatedAt, dateTimeNow);
            Hours hours = Hours.hoursBetween(dateTimeCreatedAt, dateTimeNow);
            Minutes minutes = Minutes.minutesBetween(dateTimeCreatedAt, dateTimeNow);
            Seconds seconds = Seconds.secondsBetween(dateTimeCreatedAt, dateTimeNow);

            if (days.getDays() != 0) {
                shortDiff = days.getDays() + "d";
            } else if (hours.getHours() != 0) {
                shortDiff = hours.getHours() + "h";
            } else if (minutes.getMinutes() != 0) {
                shortDiff = minutes.getMinutes() + "m";
            } else if (seconds.getSeconds() != 0) {
                shortDiff = seconds.getSeconds() + "s";
            }
        }
        return shortDiff;
    }

}
