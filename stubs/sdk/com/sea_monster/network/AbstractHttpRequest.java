// Stand-in for sea_monster's AbstractHttpRequest (bundled with early RongCloud IMKit): type only.
package com.sea_monster.network;

public abstract class AbstractHttpRequest<T> {
}
