public class Point {

    /** 默认构造函数 */
    public Point() {
    }

    /**
     * 以指定坐标构造点。
     *
     * @param _x 点X坐标
     * @param _y 点Y坐标
     */
    public Point(int _x, int _y) {
        this.x = _x;
        this.y = _y;
    }

    /**
     * 比较两个点是否相等的方法
     *
     * @param o 待比较的点
     *
     * @return 是否相等
     */
    public boolean equals(Object o) {
        // A null argument fails instanceof and returns false; points are equal when both
        // coordinates match.
        if (!(o instanceof Point)) {
            return false;
        } else {
            Point p = (Point) o;
            return (p.x == x && p.y == y);
        }
    }




    /** X座标 */
    public int x;

    /** Y座标 */
    public int y;
}
