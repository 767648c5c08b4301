/*
 * Turns a CRLF-terminated reply into a Result. The final line is the status line, holding the
 * command id and then OK or another word, and everything before it is kept as data. Any unexpected
 * runtime error is wrapped in ParserException.
 */
package com.bravaro.dev.android.notification;

import com.bravaro.dev.android.ExceptionSuit;

public class CommandParser {

    private Result parse(String data, String rawUnParsed) {
        // The status line is split at its first space: the left part must parse as an int id. "5
        // OK" and "5 OK done" are SUCCESS, while "5 OKAY" and "5 ERR x" are FAILURE.
        String[] splitFirstSpace = rawUnParsed.split(" ", 2);
        int id = Integer.parseInt(splitFirstSpace[0]);
        Result.Type type;
        if (splitFirstSpace[1].startsWith("OK ") || splitFirstSpace[1].equals("OK")) {
            type = Result.Type.SUCCESS;
        } else {
            type = Result.Type.FAILURE;
        }
        return new Result(id, type, data);
    }

    private Result _parse(String response) throws ExceptionSuit.ParserException {
        int last = response.length() - 1;
        if (response.charAt(last) != '\n' ||
                response.charAt(last - 1) != '\r')
            throw new ExceptionSuit.ParserException("msg not ended with CRLF " + response);

        // Example: "a\r\nb\r\n5 OK\r\n" is cleaned to "a\r\nb\r\n5 OK". The last '\r' is at 4,
        // giving data "a\r\nb" and status "5 OK". For a single line, data is empty.
        String cleaned = response.substring(0, last - 1);
        int lastNewLine = cleaned.lastIndexOf('\r'),
                beginning = 0;
        if (lastNewLine == -1)
            lastNewLine = beginning;
        else
            beginning = lastNewLine + 2;

        String data = cleaned.substring(0, lastNewLine);
        String rawUnParsed = cleaned.substring(beginning);
        return parse(data, rawUnParsed);
    }

    public Result parse(String response) throws ExceptionSuit.ParserException {
        Result result;
        try {
            result = _parse(response);
        } catch (ExceptionSuit.ParserException e) {
            throw e;
        } catch (Exception e) {
            throw new ExceptionSuit.ParserException("Exception while trying to parse " + response, e);
        }
        return result;
    }
}
