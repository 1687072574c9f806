#!/usr/bin/env python3
"""Stand-in for the two face models the app downloads (yunet.onnx and webface_r50.onnx).

Writes, into the folder given as the first argument (default target/face-models):

yunet.onnx        a face detector with YuNet's layout, so OpenCV's FaceDetectorYN runs it as it is:
                  input "input" 1x3xHxW (H, W multiples of 32, BGR or RGB 0..255), outputs
                  cls_8/16/32, obj_8/16/32 (1xNx1), bbox_8/16/32 (1xNx4), kps_8/16/32 (1xNx10),
                  N = (H/stride)*(W/stride), row-major cells. It finds a plainly drawn face: a bright
                  region (grey level above about 60..140) on a dark background. Per stride each cell's
                  brightness becomes a 0..1 coverage; over a 15x15-cell window around every cell the
                  coverage's area, centroid and spread give the box (centre = centroid, size = 4
                  standard deviations, which is the diameter of a disc); the score is high only at the
                  cell under the centroid, when the window's border is dark (the region fits) and the
                  3x3 cells around it are bright (the region is big enough for this stride).
webface_r50.onnx  a recognizer, input "input" 1x3x112x112 (RGB, (v - 127.5) / 128) -> output
                  "embedding" 1x512: the joint colour histogram (18 soft bins per channel) of the face's
                  centre, square-rooted, through a fixed random projection (seeded). One image always
                  gives the same vector; two crops of one face give nearly the same one (the centre
                  keeps its colours when the box moves or grows a little); faces drawn in other
                  colours give vectors far apart.

Both files are above the size floors the app checks (50 KiB and 10 MiB). Needs Debian's python3-onnx
and python3-numpy; when the python3 on PATH lacks them, /usr/bin/python3 is tried.
"""
import os
import sys

try:
    import numpy as np
    import onnx
    from onnx import TensorProto, helper, numpy_helper
except ImportError:
    if sys.executable != "/usr/bin/python3" and os.path.exists("/usr/bin/python3"):
        os.execv("/usr/bin/python3", ["/usr/bin/python3"] + sys.argv)
    raise

OPSET = 13
WINDOW = 15  # cells per side of the window the box is measured in
LOW, HIGH = 60.0, 140.0  # grey levels: at or below LOW a cell is background, at or above HIGH face
BINS = 18  # colour bins per channel of the recognizer's histogram
PIXELS = 36 * 36  # pixels the histogram counts


class Graph:
    def __init__(self):
        self.nodes, self.inits, self.count = [], [], 0

    def name(self, base):
        self.count += 1
        return f"{base}_{self.count}"

    def const(self, value, base="c"):
        n = self.name(base)
        self.inits.append(numpy_helper.from_array(np.asarray(value, dtype=np.float32), n))
        return n

    def ints(self, value, base="shape"):
        n = self.name(base)
        self.inits.append(numpy_helper.from_array(np.asarray(value, dtype=np.int64), n))
        return n

    def op(self, kind, inputs, out=None, **attrs):
        out = out or self.name(kind.lower())
        self.nodes.append(helper.make_node(kind, inputs, [out], **attrs))
        return out

    def conv(self, x, weight, bias, stride=1, pad=0):
        w = self.const(weight, "w")
        b = self.const(bias, "b")
        return self.op("Conv", [x, w, b], strides=[stride, stride], pads=[pad] * 4,
                       kernel_shape=list(weight.shape[2:]))

    def scale(self, x, k, base=0.0):
        y = self.op("Mul", [x, self.const([k])])
        return self.op("Add", [y, self.const([base])]) if base else y

    def to_rows(self, x, width, out):
        """1xCxRxC' -> 1x(R*C')xC, cells in row-major order, as FaceDetectorYN reads them."""
        t = self.op("Transpose", [x], perm=[0, 2, 3, 1])
        return self.op("Reshape", [t, self.ints([1, -1, width])], out=out)


def detector_stride(g, stride):
    # Cell coverage: the cell's mean grey level mapped LOW..HIGH -> 0..1, clipped as relu(z) - relu(z-1).
    k = 1.0 / (3 * stride * stride * (HIGH - LOW))
    w = np.full((1, 3, stride, stride), k, dtype=np.float32)
    z = g.conv("input", w, [-LOW / (HIGH - LOW)], stride=stride)
    z1 = g.conv("input", w, [-LOW / (HIGH - LOW) - 1.0], stride=stride)
    m = g.op("Sub", [g.op("Relu", [z]), g.op("Relu", [z1])])

    half = WINDOW // 2
    d = np.arange(-half, half + 1, dtype=np.float32)
    dx = np.tile(d, (WINDOW, 1))
    dy = dx.T
    ones = np.ones((WINDOW, WINDOW), dtype=np.float32)
    ring = ones.copy()
    ring[1:-1, 1:-1] = 0
    ring /= ring.sum()
    centre = np.zeros_like(ones)
    centre[half - 1:half + 2, half - 1:half + 2] = 1.0 / 9

    def window(kernel, bias=0.0):
        return g.conv(m, kernel.reshape(1, 1, WINDOW, WINDOW), [bias], pad=half)

    area = window(ones, 1e-3)
    mx = g.op("Div", [window(dx), area])
    my = g.op("Div", [window(dy), area])
    vx = g.op("Sub", [g.op("Div", [window(dx * dx), area]), g.op("Mul", [mx, mx])])
    vy = g.op("Sub", [g.op("Div", [window(dy * dy), area]), g.op("Mul", [my, my])])
    # Diameter of a disc with this spread, in cells: 4 * sqrt(variance).
    wc = g.scale(g.op("Sqrt", [g.op("Add", [g.op("Relu", [vx]), g.const([0.01])])]), 4.0)
    hc = g.scale(g.op("Sqrt", [g.op("Add", [g.op("Relu", [vy]), g.const([0.01])])]), 4.0)
    bx = g.op("Add", [mx, g.const([0.5])])
    by = g.op("Add", [my, g.const([0.5])])

    cls = window(centre)
    off = g.op("Add", [g.op("Mul", [mx, mx]), g.op("Mul", [my, my])])
    obj = g.op("Sub", [g.op("Sub", [g.const([1.0]), g.scale(off, 0.2)]), g.scale(window(ring), 2.0)])

    bbox = g.op("Concat", [bx, by, g.op("Log", [wc]), g.op("Log", [hc])], axis=1)
    # Five points (right eye, left eye, nose tip, mouth corners) at fixed places in the box.
    points = [(-0.18, -0.12), (0.18, -0.12), (0.0, 0.05), (-0.14, 0.22), (0.14, 0.22)]
    kps = []
    for fx, fy in points:
        kps.append(g.op("Add", [bx, g.scale(wc, fx)]))
        kps.append(g.op("Add", [by, g.scale(hc, fy)]))
    kps = g.op("Concat", kps, axis=1)

    g.to_rows(cls, 1, f"cls_{stride}")
    g.to_rows(obj, 1, f"obj_{stride}")
    g.to_rows(bbox, 4, f"bbox_{stride}")
    g.to_rows(kps, 10, f"kps_{stride}")


def detector():
    g = Graph()
    for s in (8, 16, 32):
        detector_stride(g, s)
    outputs = []
    for kind, width in (("cls", 1), ("obj", 1), ("bbox", 4), ("kps", 10)):
        for s in (8, 16, 32):
            outputs.append(helper.make_tensor_value_info(f"{kind}_{s}", TensorProto.FLOAT, [1, None, width]))
    inp = helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, "H", "W"])
    graph = helper.make_graph(g.nodes, "yunet_stand_in", [inp], outputs, g.inits)
    return helper.make_model(graph, opset_imports=[helper.make_opsetid("", OPSET)],
                             producer_name="stubs/models/make_face_models.py")


def recognizer():
    g = Graph()
    rng = np.random.default_rng(20240611)
    # The centre of the face (the middle 72x72 of 112x112), halved to 36x36, back in 0..255.
    centre = g.op("Slice", ["input", g.ints([20, 20]), g.ints([92, 92]), g.ints([2, 3])])
    small = g.op("AveragePool", [centre], kernel_shape=[2, 2], strides=[2, 2])
    levels = g.scale(small, 128.0, 127.5)
    # Soft membership of each pixel's level in BINS triangular bins per channel (they sum to 1).
    step = 255.0 / (BINS - 1)
    centres = g.const((np.arange(BINS, dtype=np.float32) * step).reshape(BINS, 1))
    members = []
    for c in range(3):
        ch = g.op("Slice", [levels, g.ints([c]), g.ints([c + 1]), g.ints([1])])
        flat = g.op("Reshape", [ch, g.ints([1, PIXELS])])
        dist = g.op("Abs", [g.op("Sub", [flat, centres])])
        members.append(g.op("Relu", [g.op("Sub", [g.const([1.0]), g.scale(dist, 1.0 / step)])]))
    r, gr, b = members
    rg = g.op("Mul", [g.op("Reshape", [r, g.ints([BINS, 1, PIXELS])]),
                      g.op("Reshape", [gr, g.ints([1, BINS, PIXELS])])])
    joint = g.op("MatMul", [g.op("Reshape", [rg, g.ints([BINS * BINS, PIXELS])]),
                            g.op("Transpose", [b], perm=[1, 0])])
    # The joint colour histogram's square root, projected to 512 values.
    hist = g.op("Sqrt", [g.scale(g.op("Reshape", [joint, g.ints([1, BINS ** 3])]), 1.0 / PIXELS)])
    w = rng.standard_normal((BINS ** 3, 512)).astype(np.float32) / np.sqrt(BINS ** 3)
    g.op("MatMul", [hist, g.const(w, "proj")], out="embedding")
    inp = helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 112, 112])
    out = helper.make_tensor_value_info("embedding", TensorProto.FLOAT, [1, 512])
    graph = helper.make_graph(g.nodes, "recognizer_stand_in", [inp], [out], g.inits)
    return helper.make_model(graph, opset_imports=[helper.make_opsetid("", OPSET)],
                             producer_name="stubs/models/make_face_models.py")


def main():
    out_dir = sys.argv[1] if len(sys.argv) > 1 else os.path.join("target", "face-models")
    os.makedirs(out_dir, exist_ok=True)
    for name, make in (("yunet.onnx", detector), ("webface_r50.onnx", recognizer)):
        path = os.path.join(out_dir, name)
        # Made once per folder; the script's own change makes them again.
        if os.path.exists(path) and os.path.getmtime(path) >= os.path.getmtime(__file__):
            continue
        model = make()
        model.ir_version = 7
        onnx.checker.check_model(model)
        onnx.save(model, path + ".tmp")
        os.replace(path + ".tmp", path)
        print(f"{path}: {os.path.getsize(path)} bytes")


if __name__ == "__main__":
    main()
