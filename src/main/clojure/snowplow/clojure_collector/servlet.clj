(ns snowplow.clojure-collector.servlet
  "The collector behind the servlet class snowplow.clojure_collector.servlet: each GET is one
  event, recorded as a line in the servlet log and answered with a tracking pixel."
  (:require [clojure.string :as str])
  (:import (java.time Instant)
           (java.util UUID)
           (javax.servlet GenericServlet)
           (javax.servlet.http Cookie HttpServletRequest HttpServletResponse)))

(def ^:private pixel
  "A 1x1 transparent GIF."
  (byte-array (map unchecked-byte
                   [0x47 0x49 0x46 0x38 0x39 0x61 0x01 0x00 0x01 0x00 0x80 0x00 0x00
                    0x00 0x00 0x00 0xff 0xff 0xff 0x21 0xf9 0x04 0x01 0x00 0x00 0x00
                    0x00 0x2c 0x00 0x00 0x00 0x00 0x01 0x00 0x01 0x00 0x00 0x02 0x02
                    0x44 0x01 0x00 0x3b])))

(def ^:private one-year (* 60 60 24 365))

(defn- visitor-id
  "The request's uid cookie where it sends one, else a new random id."
  [^HttpServletRequest request]
  (or (some (fn [^Cookie c] (when (= "uid" (.getName c)) (.getValue c)))
            (.getCookies request))
      (str (UUID/randomUUID))))

(defn- event-line
  [^HttpServletRequest request uid]
  (let [query (.getQueryString request)]
    (str/join "\t" [(Instant/now) uid (.getRemoteAddr request)
               (str (.getRequestURI request) (when query (str "?" query)))
               (.getHeader request "User-Agent")])))

(defn -doGet
  [^GenericServlet this ^HttpServletRequest request ^HttpServletResponse response]
  (let [uid (visitor-id request)]
    (.log this (event-line request uid))
    (.addCookie response (doto (Cookie. "uid" uid) (.setPath "/") (.setMaxAge one-year)))
    (.setHeader response "Cache-Control" "no-cache, no-store")
    (.setContentType response "image/gif")
    (.setContentLength response (alength ^bytes pixel))
    (.write (.getOutputStream response) ^bytes pixel)))
