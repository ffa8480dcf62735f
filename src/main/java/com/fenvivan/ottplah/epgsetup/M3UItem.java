/*
 * Lombok data holder whose string fields start as empty strings and whose generated setters throw
 * NullPointerException when given null; the two catchup ints default to 0.
 */
package com.fenvivan.ottplah.epgsetup;

import lombok.Data;
import lombok.NonNull;

@Data
class M3UItem {
    @NonNull private String name = "";
    @NonNull private String identity = "";
    @NonNull private String source = "";
    @NonNull private String image = "";
    @NonNull private String userAgent = "";
    @NonNull private String groupName = "";
    private int catchupType;
    private int catchupDays;
    @NonNull private String catchupSource = "";
}
