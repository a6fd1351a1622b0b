// The SDK's native library: page fixing, template matching, receipt cutting, corner search,
// cropping and area checks, over OpenCV. Return codes are ScanActivity's: 0 success, -1 no page
// outline, -2 cannot save, -3 no match, -4 not enough matches, -5 hotspot, -6 blurred.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <mutex>
#include <string>
#include <vector>

#include <opencv2/calib3d.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

namespace {

const int resultUnknown = -1;
const int resultSaveFailed = -2;
const int resultMatchFailed = -3;
const int resultNotEnoughMatch = -4;
const int resultHotspot = -5;
const int resultBlurred = -6;

std::string str(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string out(chars);
    env->ReleaseStringUTFChars(s, chars);
    return out;
}

bool write(const std::string &file, const Mat &img, int jpegQuality = 95) {
    try {
        return imwrite(file, img, {IMWRITE_JPEG_QUALITY, jpegQuality});
    } catch (const cv::Exception &) {
        return false;
    }
}

Mat grey(const Mat &img) {
    Mat g;
    if (img.channels() == 1) g = img;
    else cvtColor(img, g, img.channels() == 4 ? COLOR_BGRA2GRAY : COLOR_BGR2GRAY);
    return g;
}

// Corners in the order top-left, top-right, bottom-right, bottom-left.
std::vector<Point2f> orderCorners(const std::vector<Point> &quad) {
    std::vector<Point2f> c(4);
    auto sum = [](const Point &p) { return p.x + p.y; };
    auto diff = [](const Point &p) { return p.x - p.y; };
    c[0] = *std::min_element(quad.begin(), quad.end(), [&](const Point &a, const Point &b) { return sum(a) < sum(b); });
    c[2] = *std::max_element(quad.begin(), quad.end(), [&](const Point &a, const Point &b) { return sum(a) < sum(b); });
    c[1] = *std::max_element(quad.begin(), quad.end(), [&](const Point &a, const Point &b) { return diff(a) < diff(b); });
    c[3] = *std::min_element(quad.begin(), quad.end(), [&](const Point &a, const Point &b) { return diff(a) < diff(b); });
    return c;
}

// The largest convex four-cornered bright shape covering at least minArea of the image (and less
// than nearly all of it); empty when there is none.
std::vector<Point2f> findQuad(const Mat &img, double minArea) {
    Mat g = grey(img), bw;
    GaussianBlur(g, g, Size(5, 5), 0);
    threshold(g, bw, 0, 255, THRESH_BINARY | THRESH_OTSU);
    morphologyEx(bw, bw, MORPH_CLOSE, getStructuringElement(MORPH_RECT, Size(5, 5)));
    std::vector<std::vector<Point>> contours;
    findContours(bw, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    double imageArea = (double) img.cols * img.rows, best = 0;
    std::vector<Point> bestQuad;
    for (const auto &contour : contours) {
        std::vector<Point> quad;
        approxPolyDP(contour, quad, 0.02 * arcLength(contour, true), true);
        double area = fabs(contourArea(quad));
        if (quad.size() == 4 && isContourConvex(quad) && area > best &&
            area >= minArea * imageArea && area < 0.98 * imageArea) {
            best = area;
            bestQuad = quad;
        }
    }
    if (bestQuad.empty()) return {};
    return orderCorners(bestQuad);
}

// The outline findQuad finds (0), or else the whole image's corners (-1).
int outlineOrWhole(const Mat &img, double minArea, std::vector<Point2f> &corners) {
    corners = findQuad(img, minArea);
    if (!corners.empty()) return 0;
    float w = (float) img.cols - 1, h = (float) img.rows - 1;
    corners = {Point2f(0, 0), Point2f(w, 0), Point2f(w, h), Point2f(0, h)};
    return resultUnknown;
}

// The quad's own size: its longer top/bottom and left/right sides.
Size quadSize(const std::vector<Point2f> &c) {
    double w = std::max(norm(c[1] - c[0]), norm(c[2] - c[3]));
    double h = std::max(norm(c[3] - c[0]), norm(c[2] - c[1]));
    return Size(std::max(1, (int) lround(w)), std::max(1, (int) lround(h)));
}

Mat straighten(const Mat &img, const std::vector<Point2f> &c, Size size) {
    std::vector<Point2f> dst = {Point2f(0, 0), Point2f((float) size.width - 1, 0),
                                Point2f((float) size.width - 1, (float) size.height - 1), Point2f(0, (float) size.height - 1)};
    Mat out;
    warpPerspective(img, out, getPerspectiveTransform(c, dst), size, INTER_LINEAR, BORDER_REPLICATE);
    return out;
}

// The value below which perMille thousandths of a single-channel Mat's values lie.
template <typename T>
T percentile(const Mat &m, size_t perMille) {
    std::vector<T> v(m.begin<T>(), m.end<T>());
    auto at = v.begin() + v.size() * perMille / 1000;
    std::nth_element(v.begin(), at, v.end());
    return *at;
}

// Sharpness: the strongest edges (99.9th percentile of the Sobel gradient) against the contrast of
// the image, both measured at a fixed scale. A sharp step edge gives about half its contrast per
// pixel, a blurred one much less.
bool isBlurred(const Mat &img) {
    Mat g = grey(img);
    double scale = 1000.0 / std::max(g.cols, g.rows);
    resize(g, g, Size(), scale, scale, INTER_AREA);
    Mat gx, gy, mag;
    Sobel(g, gx, CV_32F, 1, 0, 3, 1.0 / 8);
    Sobel(g, gy, CV_32F, 0, 1, 3, 1.0 / 8);
    magnitude(gx, gy, mag);
    int contrast = percentile<uchar>(g, 990) - percentile<uchar>(g, 10);
    if (contrast < 30) return false;  // nothing to be sharp or blurred
    return percentile<float>(mag, 999) < 0.1 * contrast;
}

// A blown-out patch: a large share of saturated pixels on a page that is otherwise not that bright.
// A plain page, evenly lit, has no patch brighter than itself.
bool hasHotspot(const Mat &page) {
    Mat g = grey(page);
    int median = percentile<uchar>(g, 500);
    double saturated = countNonZero(g >= 250) / (double) g.total();
    return median < 240 && saturated > 0.02;
}

// Regions as NAME(left,top,right,bottom,mode): modes 0 and 1 in percent, others in per mille.
std::vector<Rect> parseRegions(const std::string &def, const Size &size) {
    std::vector<Rect> regions;
    size_t open = def.find('(');
    while (open != std::string::npos) {
        size_t close = def.find(')', open);
        if (close == std::string::npos) break;
        int v[5];
        if (sscanf(def.substr(open + 1, close - open - 1).c_str(), "%d,%d,%d,%d,%d", &v[0], &v[1], &v[2], &v[3], &v[4]) == 5) {
            double unit = (v[4] == 0 || v[4] == 1) ? 100.0 : 1000.0;
            Rect r(Point((int) lround(size.width * v[0] / unit), (int) lround(size.height * v[1] / unit)),
                   Point((int) lround(size.width * v[2] / unit), (int) lround(size.height * v[3] / unit)));
            r &= Rect(0, 0, size.width, size.height);
            if (r.area() > 0) regions.push_back(r);
        }
        open = def.find('(', close);
    }
    return regions;
}

// Ink: pixels well darker than the area's own background, as a share of the area.
Mat inkMask(const Mat &img) {
    Mat g = grey(img);
    return g < std::max(0, percentile<uchar>(g, 900) - 60);
}

// Corners of the page last found in the live view, guarded for the camera and detection threads.
std::mutex cornersLock;
std::vector<Point2f> liveCorners;

int readOrb(JNIEnv *env, jobject param, const char *name) {
    return env->GetIntField(param, env->GetFieldID(env->GetObjectClass(param), name, "I"));
}

Ptr<ORB> makeOrb(JNIEnv *env, jobject p) {
    float scaleFactor = env->GetFloatField(p, env->GetFieldID(env->GetObjectClass(p), "scaleFactor", "F"));
    return ORB::create(readOrb(env, p, "nfeatures"), scaleFactor, readOrb(env, p, "nlevels"),
                       readOrb(env, p, "edgeThreshold"), readOrb(env, p, "firstLevel"), readOrb(env, p, "WTA_K"),
                       (ORB::ScoreType) readOrb(env, p, "scoreType"), readOrb(env, p, "patchSize"),
                       readOrb(env, p, "fastThreshold"));
}

// Keeps a match when its nearest neighbour is clearly nearer than the second one.
std::vector<DMatch> ratioTest(const std::vector<std::vector<DMatch>> &knn, float ratio) {
    std::vector<DMatch> kept;
    for (const auto &m : knn)
        if (m.size() >= 2 && m[0].distance <= ratio * m[1].distance) kept.push_back(m[0]);
    return kept;
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_RenlariaSDK_nativeResizeImage(
        JNIEnv *env, jclass, jstring inputFile, jstring outputFile, jint width, jint height) {
    Mat img = imread(str(env, inputFile), IMREAD_UNCHANGED);
    if (img.empty() || width <= 0 || height <= 0) return resultUnknown;
    resize(img, img, Size(width, height), 0, 0, INTER_AREA);
    return write(str(env, outputFile), img) ? 0 : resultSaveFailed;
}

// One call is one quarter turn clockwise; the angle is not read.
JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_RenlariaSDK_nativeRotateImage(
        JNIEnv *env, jclass, jstring inputFile, jstring outputFile, jdouble) {
    Mat img = imread(str(env, inputFile), IMREAD_UNCHANGED);
    if (img.empty()) return resultUnknown;
    rotate(img, img, ROTATE_90_CLOCKWISE);
    return write(str(env, outputFile), img) ? 0 : resultSaveFailed;
}

JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_RenlariaSDK_nativeCropDocument(
        JNIEnv *env, jclass, jstring outDir, jstring inputFile, jstring areaDef, jstring areaName) {
    Mat img = imread(str(env, inputFile));
    if (img.empty()) return 0;
    int written = 0;
    for (const Rect &r : parseRegions(str(env, areaDef), img.size())) {
        if (!write(str(env, outDir) + str(env, areaName) + std::to_string(written) + ".jpg", img(r))) break;
        written++;
    }
    return written;
}

// 0 when the area holds marks.
JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_RenlariaSDK_nativeDetectAreaFilled(
        JNIEnv *env, jclass, jstring inputFile) {
    Mat img = imread(str(env, inputFile));
    if (img.empty()) return resultUnknown;
    return countNonZero(inkMask(img)) > 0.002 * img.total() ? 0 : 1;
}

// 0 when the area holds a signature: ink strokes that reach across a good part of it.
JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_RenlariaSDK_nativeDetectSignature(
        JNIEnv *env, jclass, jstring inputFile) {
    Mat img = imread(str(env, inputFile));
    if (img.empty()) return resultUnknown;
    Mat ink = inkMask(img);
    if (countNonZero(ink) < 0.005 * img.total()) return 1;
    std::vector<Point> points;
    findNonZero(ink, points);
    return boundingRect(points).width >= img.cols / 4 ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_ScanActivity_nativeFindDocumentCorners(
        JNIEnv *, jobject, jlong matAddress, jdouble stretch) {
    Mat &frame = *(Mat *) matAddress;
    Mat small;
    resize(frame, small, Size(), stretch, stretch, INTER_AREA);
    std::vector<Point2f> corners = findQuad(small, 0.2);
    for (auto &c : corners) c *= 1.0 / stretch;
    std::lock_guard<std::mutex> guard(cornersLock);
    liveCorners = corners;
    return corners.empty() ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_renlaria_digiformsdk_ScanActivity_nativeDrawFrame(
        JNIEnv *, jobject, jlong matAddress) {
    Mat &frame = *(Mat *) matAddress;
    std::vector<Point> outline;
    {
        std::lock_guard<std::mutex> guard(cornersLock);
        for (const auto &c : liveCorners) outline.emplace_back(c);
    }
    if (outline.empty()) return;
    polylines(frame, std::vector<std::vector<Point>>{outline}, true, Scalar(0, 255, 0, 255), 4);
}

JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_ScanActivity_nativeFixDocument(
        JNIEnv *env, jobject, jstring inputFile, jint paperSize, jint color, jint width, jint height,
        jint bwp1, jint bwp2, jstring filesPrefix, jstring capDef, jint jpegQuality) {
    Mat img = imread(str(env, inputFile));
    if (img.empty()) return resultSaveFailed;
    if (isBlurred(img)) return resultBlurred;

    std::vector<Point2f> corners;
    int result = outlineOrWhole(img, 0.2, corners);
    Size size = quadSize(corners);
    if (paperSize == 1) size = Size(1240, 1754);
    if (width > 0 && height > 0) size = Size(width, height);
    Mat page = straighten(img, corners, size);
    if (hasHotspot(page)) return resultHotspot;

    std::string prefix = str(env, filesPrefix);
    std::string def = str(env, capDef);
    std::transform(def.begin(), def.end(), def.begin(), ::toupper);
    if (color == 1 || def.find("BC(") != std::string::npos) {
        int block = std::max(3, bwp1 | 1);  // an odd block size above 1
        Mat bw;
        adaptiveThreshold(grey(page), bw, 255, ADAPTIVE_THRESH_MEAN_C, THRESH_BINARY, block, bwp2);
        if (!write(prefix + ".png", bw)) return resultSaveFailed;
    }
    if (color != 1 && !write(prefix + ".jpg", page, jpegQuality)) return resultSaveFailed;
    return result;
}

JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_ScanActivity_nativeMatchDocWithObj(
        JNIEnv *env, jobject, jboolean fixMode, jdouble preolcek, jint matchSize, jint color,
        jstring templateFile, jstring sceneFilename, jstring filesPrefix, jstring, jobject rmParam,
        jobject fdParam, jobject deParam) {
    Mat object = imread(str(env, templateFile), IMREAD_GRAYSCALE);
    Mat scene = imread(str(env, sceneFilename));
    if (object.empty() || scene.empty()) return resultMatchFailed;
    double scale = preolcek > 0 ? preolcek : 1.0;
    Mat sceneSmall;
    resize(grey(scene), sceneSmall, Size(), scale, scale, INTER_AREA);

    jclass rm = env->GetObjectClass(rmParam);
    float ratio = env->GetFloatField(rmParam, env->GetFieldID(rm, "ratio", "F"));
    bool refineF = env->GetBooleanField(rmParam, env->GetFieldID(rm, "refineF", "Z"));
    float confidence = env->GetFloatField(rmParam, env->GetFieldID(rm, "confidence", "F"));
    float distance = env->GetFloatField(rmParam, env->GetFieldID(rm, "distance", "F"));

    Ptr<ORB> detector = makeOrb(env, fdParam), extractor = makeOrb(env, deParam);
    std::vector<KeyPoint> objectKeys, sceneKeys;
    Mat objectDesc, sceneDesc;
    detector->detect(object, objectKeys);
    detector->detect(sceneSmall, sceneKeys);
    extractor->compute(object, objectKeys, objectDesc);
    extractor->compute(sceneSmall, sceneKeys, sceneDesc);
    if (objectDesc.rows < 2 || sceneDesc.rows < 2) return resultNotEnoughMatch;

    // Two nearest matches each way, the ratio test, then the symmetry test.
    BFMatcher matcher(extractor->getWTA_K() == 2 ? NORM_HAMMING : NORM_HAMMING2);
    std::vector<std::vector<DMatch>> knn12, knn21;
    matcher.knnMatch(sceneDesc, objectDesc, knn12, 2);
    matcher.knnMatch(objectDesc, sceneDesc, knn21, 2);
    std::vector<DMatch> m12 = ratioTest(knn12, ratio), m21 = ratioTest(knn21, ratio);
    std::vector<Point2f> scenePts, objectPts;
    for (const DMatch &a : m12)
        for (const DMatch &b : m21)
            if (a.queryIdx == b.trainIdx && a.trainIdx == b.queryIdx) {
                scenePts.push_back(sceneKeys[a.queryIdx].pt * (1.0 / scale));
                objectPts.push_back(objectKeys[a.trainIdx].pt);
                break;
            }
    if ((int) scenePts.size() < std::max(4, (int) matchSize)) return resultNotEnoughMatch;

    // RANSAC, then with refineF the transform again from the inliers alone.
    std::vector<uchar> inliers;
    Mat H = findHomography(scenePts, objectPts, RANSAC, distance, inliers, 2000, confidence);
    if (H.empty()) return resultMatchFailed;
    std::vector<Point2f> sceneIn, objectIn;
    for (size_t i = 0; i < inliers.size(); i++)
        if (inliers[i]) {
            sceneIn.push_back(scenePts[i]);
            objectIn.push_back(objectPts[i]);
        }
    if ((int) sceneIn.size() < std::max(4, (int) matchSize)) return resultNotEnoughMatch;
    if (refineF) {
        H = findHomography(sceneIn, objectIn, 0);
        if (H.empty()) return resultMatchFailed;
    }

    Mat page = scene;
    if (fixMode) warpPerspective(scene, page, H, object.size());
    std::string prefix = str(env, filesPrefix);
    bool saved = color == 1 ? write(prefix + ".png", grey(page)) : write(prefix + ".jpg", page);
    return saved ? 0 : resultSaveFailed;
}

JNIEXPORT jint JNICALL Java_com_renlaria_digiformsdk_ScanActivity_nativeDetectReceipt(
        JNIEnv *env, jclass, jstring inputFile, jstring outputFileName) {
    Mat img = imread(str(env, inputFile));
    if (img.empty()) return resultSaveFailed;
    std::vector<Point2f> corners;
    int result = outlineOrWhole(img, 0.02, corners);
    Mat receipt = straighten(img, corners, quadSize(corners));
    std::string name = str(env, outputFileName);
    if (!write(name + ".jpg", receipt) || !write(name + ".png", receipt)) return resultSaveFailed;
    return result;
}

}  // extern "C"
