/*
 * Base for protocol commands. The constructor renders the id, command type, service type and
 * parameters into one space-separated, CRLF-terminated line and keeps it. getCommand and toString
 * therefore return the same precomputed text. Subclasses supply the values through the
 * package-private constructor.
 */
package com.bravaro.dev.android.notification;

public abstract class Command {

    private static final String CRLF = "\r\n";

    private final String command;
    private final int id;
    private final CommandType type;
    private final ServiceType serviceType;

    Command(int id, CommandType type, ServiceType serviceType, String... params) {
        this.id = id;
        this.command = createCommand(id, type, serviceType, params);
        this.type = type;
        this.serviceType = serviceType;
    }

    /**
     * @param id          id of the command
     * @param type        type of command
     * @param serviceType service type
     * @param params      options params of the command
     * @return String formatted command line
     */
    static String createCommand(int id, CommandType type, ServiceType serviceType, String... params) {
        // Example: id 7, SUBSCRIBE, FEED and param "42" give "7 SUBSCRIBE FEED 42\r\n". With null
        // or empty params the result is "7 SUBSCRIBE FEED\r\n", with no trailing space.
        StringBuilder finalCommand = new StringBuilder();
        finalCommand.append(id)
                .append(' ')
                .append(type.name())
                .append(' ')
                .append(serviceType.name());
        int i;
        if (params != null && params.length > 0) {
            // The loop stops one short, and the last parameter is appended with i left at
            // params.length - 1, so each parameter gets exactly one leading space.
            for (i = 0; i < params.length - 1; i++) {
                finalCommand.append(' ').append(params[i]);
            }
            finalCommand.append(' ').append(params[i]);
        }
        return finalCommand.append(CRLF).toString();
    }

    public final int getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    ServiceType getServiceType(){
        return serviceType;
    }

    public final CommandType getType() {
        return type;
    }

    @Override
    public final String toString() {
        return getCommand();
    }
}
