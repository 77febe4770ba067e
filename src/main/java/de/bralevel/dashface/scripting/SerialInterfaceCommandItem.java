/*
 * Immutable value object for one serial command, holding its index, command text, information text
 * and callback id in public final fields.
 */
package de.bralevel.dashface.scripting;

public class SerialInterfaceCommandItem {
    public final int commandIndex;
    public final String command;
    public final String callbackId;
    public final String informationText;

    /**
     * informationText comes before callbackId in the parameter list.
     */
    public SerialInterfaceCommandItem(int commandIndex,
                                             String command, String informationText, String callbackId) {
        super();
        this.commandIndex = commandIndex;
        this.command = command;
        this.informationText = informationText;
        this.callbackId = callbackId;
    }
}
