// Stand-in for sea_monster's BaseException (the networking library bundled with early RongCloud IMKit): type only.
package com.sea_monster.exception;

public class BaseException extends Exception {
}
