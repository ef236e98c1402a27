/*
 * Turns one schedule entry into its ordered list of stream segments; release frees whatever the
 * parser holds.
 */
package com.alvilin.plugincenter.carrouse;

import com.alvilin.plugincenter.carrouse.entity.EpgItem;
import com.alvilin.plugincenter.carrouse.entity.Ts;

import java.util.LinkedList;

public interface ITsParser {
    LinkedList<Ts> getTsList(EpgItem epgItem);
    void release();
}
